package com.taltatia.mobile.tracker;

import android.Manifest;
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

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Map screen that marks the device's current position and moves the camera to it on each update,
 * once location permission is held.
 */
public class Current_Location_Map extends AppCompatActivity
        implements i1.e_2 {

    /**
     * Must match the case in onRequestPermissionsResult, or a grant is never acted on.
     */
    private final static int MY_PERMISSION_FINE_LOCATION = 99;

    //location classes
    h1.b_2 locationClient;
    com.google.android.gms.location.LocationRequest locationRequest;

    SupportMapFragment mapFragment;
    i1.c_2 map;

    Location lastLocation;
    k1.c_2 currentMarker;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_map_location);

        // Toolbar
        getSupportActionBar().v("Current Location");

        locationClient = h1.f_2.a(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.E1(this);
    }

    /**
     * Dereferences map, which is set only in f. Updates start only from f or after a later grant,
     * so map is set by the time results arrive.
     */
    h1.e_2 locationCallback = new h1.e_2() {
        @Override
        public void b(LocationResult locationResult) {
            List<Location> locationList = locationResult.d();
            // Empty batches leave the marker and lastLocation unchanged.
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                lastLocation = location;
                // The old marker is passed to c() before currentMarker is overwritten by the new
                // one.
                if (currentMarker != null) {
                    currentMarker.c();
                }

                //Place current location marker
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                k1.d_2 markerOptions = new k1.d_2();
                markerOptions.q(latLng);
                markerOptions.s("Current Position");
                markerOptions.m(k1.b_2.a(300));
                currentMarker = map.a(markerOptions);

                //move map camera
                map.f(i1.b_2.b(latLng, 17));
            }
        }
    };

    /**
     * Must pass the same callback instance that was registered. Nothing in this class registers it
     * again on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (locationClient != null) {
            locationClient.d(locationCallback);
        }
    }

    private void requestLocationPermission() {
        if (androidx.core.content.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // With a rationale due, the request happens only when the user taps OK in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .l("Location Permission Needed")
                        .g("This app needs the Location permission, please accept to use location functionality")
                        .j("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Current_Location_Map.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSION_FINE_LOCATION);
                            }
                        })
                        .a()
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
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_FINE_LOCATION: {
                // An empty grantResults array means the request was cancelled and is handled as a
                // denial. Only index 0 is checked because one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission was granted
                    if (androidx.core.content.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationClient.a(locationRequest, locationCallback, Looper.myLooper());
                        map.i(true);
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
    public void f(i1.c_2 googleMap) {
        map = googleMap;
        map.e().a(true);

        locationRequest = new LocationRequest();
        locationRequest.q(120000); //two minutes
        locationRequest.p(120000);
        locationRequest.s(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Below Android M, location permission is granted at install, so the runtime check is
        // skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && androidx.core.content.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            // Also reached on M and above when permission is already held.
            locationClient.a(locationRequest, locationCallback, Looper.myLooper());
            map.i(true);
        }
    }
}
