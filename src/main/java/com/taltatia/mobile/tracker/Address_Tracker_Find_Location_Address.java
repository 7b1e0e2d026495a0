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

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * Map screen where tapping a point drops a marker there, reverse-geocodes it and opens
 * Address_Tracker_Display_Address with the result. It also follows the device location once
 * permission is held.
 */
public class Address_Tracker_Find_Location_Address extends AppCompatActivity
        implements i1.e_2 {

    /**
     * Shared by both requestPermissions calls and the switch in onRequestPermissionsResult, so all
     * three must keep the same value.
     */
    private final static int MY_PERMISSION_FINE_LOCATION = 99;
    /**
     * Overwritten on every map tap with the text sent to the display screen.
     */
    String errorMessage = "Temporary Error. Please try again!";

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
        getSupportActionBar().v("Find Location Address");
        getSupportActionBar().s(true);
        getSupportActionBar().t(true);

        locationClient = h1.f_2.a(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.E1(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage("Click any location in map to get the address");
        builder.setTitle("Find Location Address");
        builder.setNeutralButton("Ok", null);
        builder.show();
    }

    /**
     * Uses map without a null check. Updates are started only in f, which assigns map, or after a
     * later grant, so map is set by the time results arrive.
     */
    h1.e_2 locationCallback = new h1.e_2() {
        @Override
        public void b(LocationResult locationResult) {
            List<Location> locationList = locationResult.d();
            // Empty batches are skipped and leave lastLocation and the marker unchanged.
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                lastLocation = location;
                // The earlier marker is passed to c() before currentMarker is overwritten, so its
                // reference is not lost.
                if (currentMarker != null) {
                    currentMarker.c();
                }

                //Place current location marker
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                k1.d_2 markerOptions = new k1.d_2();
                markerOptions.q(latLng);
                markerOptions.s("Current Position");
                markerOptions.m(k1.b_2.a(300.0f));
                currentMarker = map.a(markerOptions);

                //move map camera
                map.f(i1.b_2.b(latLng, 17.0f));
            }
        }
    };

    /**
     * Must pass the same callback instance that was registered. Updates start only in f and
     * onRequestPermissionsResult, and no resume handler here starts them again.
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

            // When a rationale is due, the request is made only from the dialog's OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .l("Location Permission Needed")
                        .g("This app needs the Location permission, please accept to use location functionality")
                        .j("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Address_Tracker_Find_Location_Address.this,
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
        switch (requestCode) {
            case MY_PERMISSION_FINE_LOCATION: {
                // An empty grantResults means the request was cancelled, which is handled as a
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

        // Both values are in milliseconds, so 120000 ms is 2 minutes.
        locationRequest = new LocationRequest();
        locationRequest.q(120000); //two minutes
        locationRequest.p(120000);
        locationRequest.s(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Below Android M, permissions are granted at install, so updates start straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && androidx.core.content.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            locationClient.a(locationRequest, locationCallback, Looper.myLooper());
            map.i(true);
        }

        map.j(new i1.c_2.c_3() {
            @Override
            public void a(LatLng point) {
                k1.d_2 markerOptions = new k1.d_2();
                markerOptions.q(point);
                markerOptions.s(point.d + " : " + point.e);

                map.d();
                map.b(i1.b_2.a(point));
                map.a(markerOptions);

                // Runs the geocoder synchronously on the thread delivering the tap, and returns ""
                // on failure.
                String address = reverseGeocodeAddress(point.d, point.e);
                // For a tap at 12.5, 77.25 with address "1 Main St\n", this gives "1 Main
                // St\n\nLatitude:12.5\n\nLongitude:77.25". With no address the text starts with a
                // newline.
                errorMessage = address +
                        "\n" + "Latitude:" + point.d +
                        "\n\n" + "Longitude:" + point.e;

                showAddressDetails(errorMessage);
            }
        });
    }

    private void showAddressDetails(String errorMessage){
        // The text travels under the extra name "key".
        Intent intent = new Intent(this, Address_Tracker_Display_Address.class);
        intent.putExtra("key", errorMessage);
        startActivity(intent);
    }

    /**
     * Same contract as the lat/lon screen's lookup: address lines each ending in "\n", or "" when
     * nothing is found or the lookup throws.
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
        onBackPressed();
        return true;
    }
}
