// Stand-in for Google Play services' FusedLocationProviderClient: hands on to Android's LocationManager
// (GPS provider). Each fix becomes a LocationResult for the callback; the last location is
// getLastKnownLocation(GPS_PROVIDER), possibly null, delivered on the main thread.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Google Play services chooses and paces its location sources by the LocationRequest, and drops a
 * success listener bound to an activity once that activity stops. This stub ignores the request
 * argument and the activity, and always posts the result.
 */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper);
        return done(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return done(null);
    }

    public Task<Location> getLastLocation() {
        return done(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    private static <T> Task<T> done(T result) {
        return new Task<T>() {
            @Override
            public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
                return this;
            }
        };
    }
}
