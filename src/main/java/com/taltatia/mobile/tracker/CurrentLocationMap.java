/*
 * Shows a map centered on the device's position and refreshes it from fused location updates.
 * onCreate gets the location client and asks the map fragment for its map. onMapReady builds the
 * update request; if fine location permission is held, it starts updates and the map's location
 * layer, and otherwise it asks for the permission. The permission result, onResume and onPause
 * start and stop the same updates with the same callback object, which moves a single marker and
 * the camera to each new fix.
 */
package com.taltatia.mobile.tracker;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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

public class CurrentLocationMap extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs. Both the location callback and the permission result draw on it.
     */
    GoogleMap googleMap;
    Location lastLocation;
    Marker currentMarker;
    FusedLocationProviderClient fusedLocationClient;
    SupportMapFragment mapFragment;
    /**
     * Built in onMapReady. onResume treats a non-null value as the sign that the map is ready.
     */
    LocationRequest locationRequest;

    /**
     * A single instance, so removeLocationUpdates in onPause detaches exactly what the request
     * calls attached.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            // An empty batch leaves the marker and camera where they are.
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                lastLocation = location;
                // Only one marker reference is kept. It is null before the first fix; after that,
                // the previous marker goes through remove() before currentMarker is replaced.
                if (currentMarker != null) {
                    currentMarker.remove();
                }

                //Place current location marker
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title("Current Position");
                // 300 is a hue in degrees on the 0–360 color wheel, so the pin gets that color
                // instead of the default red.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300.0F));
                // The camera then moves to the fix at zoom 17, which frames a few streets around
                // it.
                currentMarker = googleMap.addMarker(markerOptions);

                //move map camera
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0F));

            }
        }
    };

    /**
     * Does nothing if the permission is already granted. When the system says a rationale should
     * be shown, as after an earlier denial, the request waits for the dialog's OK; otherwise it is
     * made directly. Both paths use request code 99, the only code that onRequestPermissionsResult
     * handles.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission to function properly. Please accept to use location functionality.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(CurrentLocationMap.this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        99);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        // If the map is null, nothing is set up and no updates start.
        googleMap = gMap;
        if (googleMap != null) {
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            locationRequest = new LocationRequest();
            // Both intervals are 2 * 60 * 1000 = 120000 ms, so fixes arrive at most every two
            // minutes. Balanced power accuracy favors battery life over precision.
            locationRequest.setInterval(2 * 60 * 1000);
            locationRequest.setFastestInterval(2 * 60 * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Below API 23 (M), permissions are granted at install, so the runtime check is
            // skipped. If the permission is missing, this method returns and updates start later
            // from onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                    return;
                }
            }
            // Passing Looper.myLooper() delivers results on the looper of the calling thread,
            // where the callback touches the map.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_map_location);
        getSupportActionBar().setTitle("Current Location");

        // The fused client must exist before getMapAsync, because onMapReady and the lifecycle
        // methods all use it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Stops updates while the screen is not in the foreground. Removal matches on the same
     * callback instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the updates that onPause removed, once onMapReady has built the request.
        if (locationRequest != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            // 99 is the code passed by requestLocationPermission. Any other request code is
            // ignored.
            case 99:
            {
                // An empty result array means the request was interrupted, and it is treated like
                // a denial. The inner checkSelfPermission confirms the grant before the
                // permission-protected calls run.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        googleMap.setMyLocationEnabled(true);
                    } else {
                        Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
