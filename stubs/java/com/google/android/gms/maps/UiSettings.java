// Stand-in for Google Maps' UiSettings: keeps the zoom-controls flag (nothing is drawn).
package com.google.android.gms.maps;

import android.util.Log;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        Log.i("GoogleMap", "setZoomControlsEnabled " + enabled);
    }

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
}
