/*
 * Shows the device's current street address, marks it on a map and lets the user share that
 * address as text. onCreate builds the screen, asks for location permission if needed, checks that
 * a location provider is on, then requests the map asynchronously. The last known location is
 * fetched twice: once in onCreate to fill the address text, and again from onMapReady to place the
 * marker and camera. Both paths, and the location callback, overwrite the shared latitude and
 * longitude fields, turn them into text with the platform Geocoder and hand it to showAddressOnUi.
 * Sharing reads the address back from the text view instead of recomputing it.
 */
package com.taltatia.mobile.tracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AddressTrackerCurrentLocationAddress extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Used as the Log tag when geocoding fails.
     */
    private final String tag = AddressTrackerCurrentLocationAddress.class.getSimpleName();
    private AdView adView;

    private TextView addressView;
    private FusedLocationProviderClient locationClient;

    /**
     * Null until onMapReady assigns it; the map-type buttons and the location callback test it
     * before use.
     */
    private GoogleMap map;
    /**
     * Built in onCreate together with locationCallback: high accuracy, with an interval of 20 *
     * 1000 = 20000 ms, that is 20 seconds.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Checked again in onRequestPermissionsResult; any other code is reported as "Permission denied".
     */
    private final int requestCode = 1000;
    /**
     * Holds the most recent coordinates written by showLocationOnMap, showAddressForLocation or
     * the location callback, each of which sets both before geocoding; 0.0 until the first
     * location arrives.
     */
    private double latitude = 0.0, longitude = 0.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(2131427393);

        // The completion listener does nothing, so ad loading does not wait on it.
        MobileAds.initialize(this, status -> onAdsInitialized(status));

        // requireNonNull makes onCreate fail fast if getSupportActionBar() returns null; the two calls below rely
        // on that check.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Location Finder");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must run after setContentView, since it looks up the ad view in the inflated layout.
        initAdView();

        addressView = findViewById(2131231158);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        Button mapTypeHybrid = findViewById(2131231244);
        mapTypeHybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // map is assigned only in onMapReady(), so a tap before that callback would otherwise
                // throw.
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });

        Button mapTypeNormal = findViewById(2131231097);
        mapTypeNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });
        Button mapTypeTerrain = findViewById(2131231048);

        mapTypeTerrain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        });

        Button mapTypeSatellite = findViewById(2131231329);

        mapTypeSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(20*1000);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Handles each delivered result: takes its newest location, stores the
                // coordinates, shows the address and, if the map is ready, replaces the marker.
                super.onLocationResult(locationResult);

                if (locationResult == null) {
                    return;
                }

                Location location = locationResult.getLastLocation();
                if (location == null) return;

                latitude = location.getLatitude();
                longitude = location.getLongitude();

                String address = getAddressText(latitude, longitude);

                showAddressOnUi(address);

                // A fix can arrive before onMapReady() sets map; then only the address text is updated.
                if (map != null) {

                    LatLng currentLatLng = new LatLng(latitude, longitude);

                    // Clearing first keeps at most one marker on the map after each update.
                    map.clear();

                    // Hue 240 is used here, while showLocationOnMap uses 300, so the two paths
                    // draw differently coloured markers.
                    map.addMarker(new MarkerOptions()
                            .position(currentLatLng)
                            .title("You are here")
                            .icon(BitmapDescriptorFactory.defaultMarker(240))
                    );

                    // Jumps without animation to zoom level 15, centred on the new point.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));
                }
            }
        };

        //Check Permissions Granted:
        if (hasLocationPermission()) {
            // Only the address text is loaded here; the map is positioned separately once onMapReady()
            // runs.
            loadLastLocationAddress();
        } else {
            // The user's answer arrives later in onRequestPermissionsResult, which loads the
            // address on success.
            requestLocationPermission();
        }

        //Location Enabled?:
        ensureLocationEnabled();

        //Handle Location Settings Button:
        Button btn = findViewById(2131231090);
        // Opens the system location-source settings screen.
        btn.setOnClickListener((v) -> {
            openLocationSettings(v);
        });

        //Handle Share Address Button:
        Button share = findViewById(2131231270);
        share.setOnClickListener((v) -> {
            shareCurrentAddress(v);
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(2131231094);
        // onMapReady is called later with the map, possibly after the permission request above has
        // been answered.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {

        //Handle Map When Loaded:
        map = googleMap;

        //Check Permissions Granted:
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Shows the blue my-location layer; this call needs location permission, so it sits
            // inside the fine-location check.
            map.setMyLocationEnabled(true);
            moveMapToLastLocation();
        } else {
            // Requests only fine location, with the same request code, so the answer goes to the
            // same onRequestPermissionsResult branch as the request made from onCreate.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    /**
     * The lint warning is suppressed because hasLocationPermission is checked inside the method;
     * the success listener may receive null, which showLocationOnMap ignores.
     */
    @SuppressLint("MissingPermission")
    private void moveMapToLastLocation() {
        if (hasLocationPermission()) {
            locationClient.getLastLocation().addOnSuccessListener(this,
                    (location) -> showLocationOnMap(location));
        }
    }

    /**
     * Same fetch as moveMapToLastLocation, but updates only the address text, so it is safe to
     * call before the map exists.
     */
    @SuppressLint("MissingPermission")
    private void loadLastLocationAddress() {
        if (hasLocationPermission()) {
            locationClient.getLastLocation().addOnSuccessListener(this,
                    (location) -> showAddressForLocation(location));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; in both requests made by this class that slot
        // holds fine location.
        if (requestCode == this.requestCode
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the address text is reloaded here. loadLastLocationAddress checks both
            // permissions again, so nothing loads unless coarse location is also granted.
            loadLastLocationAddress();
        } else {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    private boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reverse-geocodes one point to text: the address lines of the first match each followed by a
     * newline, "No address found!" for an empty result, or an empty string if the lookup throws.
     */
    private String getAddressText(double latitude, double longitude) {

        String addressText = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for at most one result.
            List<android.location.Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                android.location.Address addr = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                    sb.append(addr.getAddressLine(i)).append("\n");
                }
                addressText = sb.toString();
            } else {
                addressText = "No address found!";
            }
        } catch (Exception e) {

            Log.e(tag, "Unable to get address for location: " + e.getMessage());

        }
        return addressText;
    }

    /**
     * map is used without a null check. The only caller is reached from onMapReady() after map has been
     * assigned.
     */
    private void showLocationOnMap(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            String address = getAddressText(latitude, longitude);

            showAddressOnUi(address);

            LatLng currentLatLng = new LatLng(latitude, longitude);

            map.clear();

            map.addMarker(new MarkerOptions()
                    .position(currentLatLng)
                    .title("You are here")
                    .icon(BitmapDescriptorFactory.defaultMarker(300))
            );

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));
        }
    }

    private void showAddressForLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            String address = getAddressText(latitude, longitude);
            showAddressOnUi(address);
        }
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The dialog does not block, so the returned value reflects the settings at call time, before
     * the user can act on the dialog.
     */
    private boolean ensureLocationEnabled() {

        if (!isLocationEnabled()) {
            showLocationSettingsDialog();
        }

        return isLocationEnabled();
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, requestCode);
    }

    private void initAdView() {

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    /**
     * Puts the same "My Location: " plus address text on the clipboard and into an ACTION_SEND
     * chooser, so the user can paste it even if they cancel the chooser.
     */
    private void shareAddress(String address) {

        String shareBody = "My Location: " + address;
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", shareBody);
        clipboard.setPrimaryClip(clip);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Share via"));

    }

    /**
     * Cancel has no listener, so it only closes the dialog.
     */
    private void showLocationSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Enable Location")
                .setMessage("Your Location Settings are set to 'Off'.\nPlease enable Location to use this app.")
                .setPositiveButton("Location Settings", (di, i) -> openLocationSettingsFromDialog(di, i))
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item ids 1, 2 and 3 must match the cases in onOptionsItemSelected.
        menu.add(0, 1, Menu.NONE, "Share Location");
        menu.add(0, 2, Menu.NONE, "Rate App");
        menu.add(0, 3, Menu.NONE, "Exit");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items with other ids, such as the home button, fall through to the superclass.
        switch (item.getItemId()) {
            case 1:
                shareAddress(addressView.getText().toString());
                break;
            case 2:
                // Opens this package's store listing through the market: URI scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=com.taltatia.mobile.tracker")));
                break;
            case 3:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Does the same as openLocationSettings; its signature fits the dialog button listener.
     */
    private void openLocationSettingsFromDialog(DialogInterface dialog, int id) {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private void openLocationSettings(View v) {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private void shareCurrentAddress(View v) {

        shareAddress(addressView.getText().toString());
    }

    private void setAddressText(String addressText) {
        addressView.setText(addressText);
    }

    /**
     * Callers may run on any thread; runOnUiThread runs the update at once when already on the UI
     * thread and posts it otherwise.
     */
    private void showAddressOnUi(String addressText) {
        runOnUiThread(() -> setAddressText(addressText));
    }

}
