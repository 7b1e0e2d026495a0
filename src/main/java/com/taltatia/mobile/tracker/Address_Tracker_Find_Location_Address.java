/*
 * Map screen that follows the device location and turns map taps into address lookups. onCreate
 * starts the asynchronous map load and shows a hint dialog. onMapReady builds the location
 * request, then either starts updates or asks for permission, and installs the tap listener, so
 * map and locationRequest exist only from that point on. Location results keep one
 * current-position marker and recenter the camera, while onPause and onResume stop and restart the
 * updates. A tap clears the map, geocodes the point on a worker thread, and hands the composed
 * text on from the UI thread.
 */
package com.taltatia.mobile.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * Map screen where tapping a point drops a marker there, reverse-geocodes it and opens
 * AddressTrackerDisplayAddress with the result. It also follows the device location once
 * permission is held.
 */
public class Address_Tracker_Find_Location_Address extends AppCompatActivity
        implements OnMapReadyCallback {

    /**
     * Request code that links requestPermissions calls to the branch in
     * onRequestPermissionsResult; results with any other code fall through the switch and are
     * ignored.
     */
    private final static int MY_PERMISSION_FINE_LOCATION = 99;
    /**
     * Each tap overwrites this before passing it to showAddressDetails, so the tap path never
     * sends the initial text.
     */
    String addressDetails = "Temporary Error. Please try again!";

    //location classes
    FusedLocationProviderClient locationClient;
    /**
     * Stays null until onMapReady builds it; onResume checks for null so updates are not requested
     * before the map exists.
     */
    LocationRequest locationRequest;

    SupportMapFragment mapFragment;
    GoogleMap map;

    Location lastLocation;
    /**
     * Holds the single current-position marker so the next result can remove it.
     */
    Marker currentMarker;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_map_location);

        // Toolbar
        getSupportActionBar().setTitle("Find Location Address");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // getMapAsync returns at once and calls onMapReady later on the main thread, so map and
        // locationRequest are still unset for the rest of onCreate.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        // The hint appears every time onCreate runs, including when the activity is recreated; Ok
        // has no listener and only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage("Click any location in map to get the address");
        builder.setTitle("Find Location Address");
        builder.setNeutralButton("Ok", null);
        builder.show();
    }

    /**
     * Uses map without a null check. Updates are started only in onMapReady, which assigns map, or after a
     * later grant, so map is set by the time results arrive.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                lastLocation = location;
                // The earlier marker is passed to remove() before currentMarker is overwritten, so its
                // reference is not lost.
                if (currentMarker != null) {
                    currentMarker.remove();
                }

                //Place current location marker
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title("Current Position");
                // Hue 300 degrees, the value of BitmapDescriptorFactory.HUE_MAGENTA.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300.0f));
                currentMarker = map.addMarker(markerOptions);

                //move map camera
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
            }
        }
    };

    /**
     * Must pass the same callback instance that was registered. Updates start in onMapReady and
     * onRequestPermissionsResult, and onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the updates that onPause removed, once onMapReady has built the request.
        if (locationRequest != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Called on the main thread, myLooper is the main looper, so results are delivered on
            // the thread where the map may be touched.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    private void requestLocationPermission() {
        // Does nothing when permission is already held, so callers need not check first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial that was not made permanent; the explanation's OK
            // button then makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Address_Tracker_Find_Location_Address.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSION_FINE_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSION_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_FINE_LOCATION: {
                // grantResults is empty when the request was cancelled, and that case is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission was granted
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // locationRequest is set by now, because the permission request is made
                        // only from onMapReady after the request is built.
                        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        map.setMyLocationEnabled(true);
                    }
                } else {
                    //permission denied;
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);

        locationRequest = new LocationRequest();
        locationRequest.setInterval(120000); //two minutes
        // With the fastest interval equal to the normal one, this app receives updates no more
        // often than every two minutes, even when other apps ask for more.
        locationRequest.setFastestInterval(120000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Below Android 6.0, permissions are granted at install, so updates start without a
        // runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            // Turns on the my-location dot and button.
            map.setMyLocationEnabled(true);
        }

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(point);
                markerOptions.title(point.latitude + " : " + point.longitude);

                // Removes every marker, including the current-position one, so only the tapped
                // point remains until the next location result adds its marker again.
                map.clear();
                map.animateCamera(CameraUpdateFactory.newLatLng(point));
                map.addMarker(markerOptions);

                // Runs the geocoder on its own thread, as it may wait on the network, and returns
                // "" on failure; the result goes on from the UI thread.
                new Thread(() -> {
                    String address = reverseGeocodeAddress(point.latitude, point.longitude);
                    runOnUiThread(() -> {
                        // Example: one line "1 Main St" at point 10.5, 20.25 gives "1 Main
                        // St\n\nLatitude:10.5\n\nLongitude:20.25", where the first blank line
                        // comes from the address's trailing newline; a failed lookup leaves only
                        // the coordinates after a leading newline.
                        addressDetails = address +
                                "\n" + "Latitude:" + point.latitude +
                                "\n\n" + "Longitude:" + point.longitude;

                        // Each finished lookup starts a new display activity, so several quick
                        // taps open several screens.
                        showAddressDetails(addressDetails);
                    });
                }).start();
            }
        });
    }

    private void showAddressDetails(String addressDetails){
        Intent intent = new Intent(this, AddressTrackerDisplayAddress.class);
        // Whatever reads this string has to use the same extra name.
        intent.putExtra("key", addressDetails);
        startActivity(intent);
    }

    /**
     * Same lookup as on the address-entry screen: the first match's lines, each followed by a
     * newline, or an empty string when the list is null or the call throws (an empty list also
     * throws at get(0)). It blocks on the geocoder.
     */
    private String reverseGeocodeAddress(double latitude, double longitude) {
        String str = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String errorMessage = "";
        try {
            // Call the synchronous getFromLocation() method by passing in the lat/long values.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    sb.append(address.getAddressLine(i)).append("\n");
                }
                str = sb.toString();
                errorMessage = sb.toString();
            } else {
                errorMessage = "No Address returned!";
            }
            Log.w("Loction address", errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "Cannot get Address!";
            Log.w("Location address", errorMessage);
        }
        return str;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up arrow acts as Back; returning true marks it as handled.
        onBackPressed();
        return true;
    }
}
