// Stand-in for Google Maps' GoogleMap: draws nothing; keeps what it is told (markers, camera target and
// zoom, map type, my-location flag, listeners), logs each call with Log.i under the tag "GoogleMap", and
// reports a tap on its view to the click listener as the LatLng under it (Web Mercator, 256 * 2^zoom px
// world, camera target at the view's centre).
package com.google.android.gms.maps;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final String TAG = "GoogleMap";

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        // Each touch is consumed and each finger lift counts as a tap, so drags never move the
        // camera as they do in the library.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) tap(v, event.getX(), event.getY());
            return true;
        });
        view.setOnClickListener(v -> tap(v, v.getWidth() / 2f, v.getHeight() / 2f));
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public void setMapType(int type) {
        mapType = type;
        Log.i(TAG, "setMapType " + type);
    }

    public int getMapType() { return mapType; }

    public void clear() {
        markers.clear();
        Log.i(TAG, "clear");
    }

    /**
     * Accepts options without a position and logs it as null, where the library's addMarker throws
     * IllegalArgumentException.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        LatLng p = options.getPosition();
        Log.i(TAG, "addMarker title=" + options.getTitle() + " position=" + (p == null ? null : p.latitude + "," + p.longitude));
        return marker;
    }

    // Not in the real API: the markers now on the map, for tests.
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }

    public void moveCamera(CameraUpdate update) { setCamera("moveCamera", update); }

    public void animateCamera(CameraUpdate update) { setCamera("animateCamera", update); }

    /**
     * durationMs is ignored: the camera jumps and onFinish runs before returning, while the
     * library animates and calls back later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        setCamera("animateCamera", update);
        if (callback != null) callback.onFinish();
    }

    private void setCamera(String call, CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        Log.i(TAG, call + " target=" + target.latitude + "," + target.longitude + " zoom=" + zoom);
    }

    public CameraPosition getCameraPosition() { return CameraPosition.fromLatLngZoom(target, zoom); }

    /**
     * No permission check here; the library throws SecurityException unless a location permission
     * has been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        Log.i(TAG, "setMyLocationEnabled " + enabled);
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
        Log.i(TAG, "setOnMapClickListener");
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        Log.i(TAG, "setInfoWindowAdapter");
    }

    private void tap(View view, float x, float y) {
        double world = 256 * Math.pow(2, zoom);
        double dx = x - view.getWidth() / 2.0;
        double dy = y - view.getHeight() / 2.0;
        double sin = Math.sin(Math.toRadians(target.latitude));
        double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + dy;
        LatLng point = new LatLng(dy == 0 ? target.latitude : Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world)))),
                target.longitude + dx / world * 360);
        Log.i(TAG, "onMapClick " + point.latitude + "," + point.longitude);
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }
}
