/*
 * Finds the street address for a latitude and longitude typed by the user and marks that point on
 * a map. onCreate sets up a MapView whose lifecycle is forwarded by hand from onPause, onResume,
 * onLowMemory and onDestroy, then requests the map asynchronously; onMapReady only stores it. A
 * button tap parses both fields and geocodes on a background thread, posting the text back to the
 * UI. The marker is placed straight away on the UI thread if the map is ready.
 */
package com.taltatia.mobile.tracker;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AddressTrackerFindAddressLatLon extends AppCompatActivity implements OnMapReadyCallback {

    private final String tag = AddressTrackerFindAddressLatLon.class.getSimpleName();
    private AdView adView;
    private MapView mapView;
    /**
     * Null until onMapReady runs; showLocationOnMap checks it before drawing.
     */
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, as in the other screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(2131427357);

        MobileAds.initialize(this, status -> onAdsInitialized(status));

        Objects.requireNonNull(getSupportActionBar()).setTitle("Location Finder");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        initAdView();

        mapView = findViewById(2131231096);

        // Null on first launch; otherwise holds whatever map state was saved under
        // "MapViewBundleKey".
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }

        // A MapView must receive onCreate before getMapAsync or the other forwarded lifecycle
        // calls.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(this);

        EditText latBox = findViewById(2131231074);
        EditText lonBox = findViewById(2131231091);
        Button btn = findViewById(2131231031);

        final TextView address = findViewById(2131230865);
        btn.setOnClickListener((v) -> onFindAddressClicked(latBox, lonBox, address, v));
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    /**
     * Validates the input, starts the address lookup and draws the marker, with the text and the
     * marker updating independently.
     */
    private void onFindAddressClicked(EditText latInputBox, EditText lonInputBox, TextView showAddressBox, View v) {
        String latStr = latInputBox.getText().toString();
        String lonStr = lonInputBox.getText().toString();

        // Whitespace-only input passes this check, but parseDouble trims it to an empty string and
        // throws, so it ends in the "Invalid" toast; for example "abc" fails the same way.
        if (!latStr.isEmpty() && !lonStr.isEmpty()) {
            try {
                // The range is not checked here; an out-of-range latitude makes the geocoder
                // throw, which getAddressText catches, returning an empty string.
                double lat = Double.parseDouble(latStr);
                double lon = Double.parseDouble(lonStr);

                // The geocoder may wait on the network, so it runs on its own thread and the text
                // is set back on the UI thread.
                new Thread(() -> {
                    String address = getAddressText(lat, lon);

                    // A failed or empty lookup returns "", so the box shows only "Address: ".
                    runOnUiThread(() -> showAddressBox.setText("Address: " + address));
                }).start();

                // Runs without waiting for the thread, so the marker can appear before the address
                // text.
                showLocationOnMap(lat, lon);

            } catch (NumberFormatException e) {
                Toast.makeText(this, "Invalid latitude or longitude", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Please enter the latitude and longitude", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the first match's address lines, each followed by a newline, or an empty string when
     * there is no match or the lookup throws; both cases are logged.
     */
    private String getAddressText(double latitude, double longitude) {
        String addressText = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address addr = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                    sb.append(addr.getAddressLine(i)).append("\n");
                }
                addressText = sb.toString();
                Log.d(tag, "Current location address: " + addressText);

            } else {
                Log.w(tag, "No Address returned!");
            }
        } catch (Exception e) {
            Log.e(tag, "Error getting address", e);
        }
        return addressText;
    }

    private void initAdView() {

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void showLocationOnMap(double lat, double lon) {
        // map stays null until onMapReady() runs, so an early tap updates the text but places no marker.
        if (map != null) {
            LatLng latLng = new LatLng(lat, lon);
            map.clear();
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title("Location"));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad and the map before the activity's own teardown.
        adView.destroy();
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        // Pauses the map before the activity pauses; onResume resumes it after, the mirror order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Only stores the map; markers appear only when the button is tapped after this point.
        map = googleMap;
    }

}
