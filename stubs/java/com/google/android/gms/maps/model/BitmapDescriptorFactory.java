// Stand-in for Google Maps' BitmapDescriptorFactory: makes marker icons (nothing is drawn).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(); }

    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(); }
}
