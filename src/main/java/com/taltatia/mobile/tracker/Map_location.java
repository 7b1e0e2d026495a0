/*
 * Shows a map that follows the device's position and turns a tap on the map into an address
 * screen. Once the map is ready, a balanced-power request every two minutes feeds
 * locationCallback, which redraws a single "Current Position" marker and moves the camera there;
 * onPause stops these updates and onResume starts them again. Without the fine location
 * permission, the permission is requested with code 99, and onRequestPermissionsResult starts the
 * updates when it is granted. A tap clears the map, marks the point, reverse-geocodes it on a
 * worker thread and passes the resulting text to Display_Address_Activity under the "key" extra.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

public class Map_location extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Latest fix delivered to locationCallback.
     */
    Location lastLocation;
    LocationRequest locationRequest;
    FusedLocationProviderClient fusedLocationClient;
    GoogleMap googleMap;
    SupportMapFragment mapFragment;
    /**
     * Marker for the device position; it is removed before each new one is added, so the callback
     * keeps at most one.
     */
    Marker currentMarker;
    LocationCallback locationCallback;
    {
        // Built in an instance initializer so this one callback object is passed to every request
        // and to removeLocationUpdates in onPause; removal works by matching this same object.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locations = locationResult.getLocations();
                if (locations.size() > 0) {
                    // A result can batch several fixes; the last one in the list is used.
                    Location location = locations.get(locations.size() - 1);
                    Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                    lastLocation = location;
                    if (currentMarker != null) {
                        currentMarker.remove();
                    }
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.title("Current Position");
                    // The default pin is tinted with hue 300 on the 0 to 360 hue circle.
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300.0f));
                    // googleMap is set in onMapReady, and updates are only requested there or
                    // after the request object built there exists, so it is non-null here.
                    currentMarker = googleMap.addMarker(markerOptions);
                    // Every update moves the camera to the new fix at zoom 17, replacing any pan
                    // or zoom the user made.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
        // Needs a theme that supplies an action bar; otherwise getSupportActionBar() returns null.
        getSupportActionBar().setTitle("Find Location Address");
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later with the map; location updates and the tap handler are only
        // set up then.
        mapFragment.getMapAsync(this);
        // The hint dialog is shown each time onCreate runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage("Click in map to get address of the location");
        builder.setTitle("Find Location Address");
        builder.setNeutralButton("Ok", null);
        builder.show();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        locationRequest = new LocationRequest();
        // Both intervals are 120000 ms, two minutes, so fixes arrive no faster than that.
        locationRequest.setInterval(120000L);
        locationRequest.setFastestInterval(120000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Below API 23 the permission comes at install. Looper.myLooper() is the main looper because
        // onMapReady runs on the main thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            googleMap.setMyLocationEnabled(true);
        } else {
            // The tap handler below is installed whether or not the permission is held.
            requestLocationPermission();
        }
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                // Marker title is latitude and longitude of the tapped point joined by " : ".
                markerOptions.title(latLng.latitude + " : " + latLng.longitude);
                // clear() removes every marker, including currentMarker, which the next location
                // update adds back.
                googleMap.clear();
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                googleMap.addMarker(markerOptions);
                // The geocoder call runs on its own thread, and the next screen opens from the UI
                // thread once it returns. Each address line ends in "\n", so lines "Main St" and
                // "City" give "Main St\nCity\n\nLatitude:x\n\nLongitude:y". With no address the
                // text starts with "\n".
                new Thread(() -> {
                    String address = getAddressFromLocation(latLng.latitude, latLng.longitude);
                    String latitude = "Latitude:" + latLng.latitude;
                    String longitude = "Longitude:" + latLng.longitude;
                    runOnUiThread(() -> openAddressActivity(address + "\n" + latitude + "\n\n" + longitude));
                }).start();
            }
        });
    }

    /**
     * Reverse-geocodes a single result and joins its address lines, each followed by "\n". Returns
     * "" when the geocoder returns null, throws or finds nothing, so the caller never gets null.
     * It may wait on the network, so it is called from the tap handler's worker thread.
     */
    private String getAddressFromLocation(double latitude, double longitude) {
        String addressResult = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            String result = "";
            if (list == null) {
                Log.w("Loction address", "No Address returned!");
                return result;
            }
            // An empty result throws here and is reported by the catch below
            Address address = list.get(0);
            StringBuilder sb = new StringBuilder(result);
            // getMaxAddressLineIndex is inclusive, hence <=; it is -1 for an address with no
            // lines, which gives an empty string.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                sb.append(address.getAddressLine(i));
                sb.append("\n");
            }
            String addressLines = sb.toString();
            Log.w("Loction address", sb.toString());
            return addressLines;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Location address", "Cannot get Address!");
            return addressResult;
        }
    }

    private void openAddressActivity(String address) {
        Intent intent = new Intent(this, Display_Address_Activity.class);
        // The key must match the "key" extra that Display_Address_Activity reads.
        intent.putExtra("key", address);
        startActivity(intent);
    }

    /**
     * Returns at once when already granted. If the user has denied before, a dialog explains the
     * need and its OK button makes the request; otherwise the request is made directly. Both paths
     * use code 99, the only code onRequestPermissionsResult acts on.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Location Permission Needed").setMessage("This app needs the Location permission, please accept to use location functionality").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(Map_location.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                }
            }).create().show();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != 99) {
            return;
        }
        // An empty grant array means the request was interrupted and is treated as a denial.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Starts the same updates with the same callback that onMapReady starts when
            // permission is already present.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fusedLocationClient != null) {
            // Removing by the shared callback object stops the updates requested with it in
            // onMapReady, onRequestPermissionsResult or onResume.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the updates that onPause removed, once onMapReady has built the request.
        if (locationRequest != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }
}
