/*
 * Shows a map centred on a latitude and longitude passed in through the launching intent, marks
 * that point with a custom icon and its street address, and also draws this phone's own position
 * as it updates. onCreate reads the coordinates and asks for the map asynchronously; onMapReady
 * then builds the location request, starts updates or asks for fine-location permission first,
 * adds the target marker and installs a custom info window. The location callback replaces a
 * single "Current Position" marker on each update, and onPause and onResume stop and restart those
 * updates. googleMap and locationRequest are only set once onMapReady has run, so everything that
 * uses them depends on that call having happened.
 */
package com.taltatia.mobile.tracker;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

public class Device_Location extends AppCompatActivity
        implements OnMapReadyCallback {
    /**
     * Target coordinates copied from the intent extras in onCreate; they hold 0 until then and
     * location updates never change them.
     */
    double latitude = 0, longitude = 0;

    private GoogleMap googleMap;

    LocationRequest locationRequest;

    SupportMapFragment mapFragment;

    /**
     * Marker for this phone's own position; it is kept so the next update can remove it instead of
     * stacking another marker.
     */
    Marker currentMarker;
    /**
     * Newest fix delivered by the location callback.
     */
    Location lastLocation;

    FusedLocationProviderClient fusedLocationClient;

    /**
     * Updates are only requested from onMapReady, from onResume once locationRequest exists, or
     * from the permission result, so googleMap is already set when this runs.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            // A result can carry several batched fixes, and only the newest is drawn; an empty
            // list leaves the previous marker where it was.
            if (locationList.size() > 0) {
                //The last location in the list is used
                Location location = locationList.get(locationList.size() - 1);
                Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                lastLocation = location;
                if(currentMarker != null){
                    // Removing the old marker first keeps at most one current-position marker on
                    // the map.
                    currentMarker.remove();
                }

                //Place current location marker
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title("Current Position");
                // defaultMarker takes a hue in degrees, so this tints the standard pin rather than
                // using the drawable icon that the target marker gets.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300.0F));
                currentMarker = googleMap.addMarker(markerOptions);
            }
        }
    };

    /**
     * Rasterises a drawable resource, for example a vector, into an ARGB bitmap at its intrinsic
     * size, because marker icons must be given as a BitmapDescriptor. setBounds must come before
     * draw or nothing is painted. The resource needs a positive intrinsic width and height for
     * createBitmap to succeed.
     */
    private BitmapDescriptor bitmapDescriptorFromDrawable(Context context, int drawable) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, drawable);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Acts only while fine location is not granted. If the system asks for a rationale, the
     * request is put off until the user presses OK in the dialog; otherwise it is made at once.
     * Both paths use request code 99, which onRequestPermissionsResult matches.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(Device_Location.this, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Device_Location.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", (dialog, which) -> {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(Device_Location.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    99);
                        });
                builder.create().show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Device_Location.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
        }
    }

    /**
     * Reverse-geocodes one coordinate into its address lines, each followed by "\n". The result is
     * "" when the geocoder returns null or throws; an empty list makes get(0) throw, and the catch
     * also turns that into "". getFromLocation is a blocking call, and it is made here from
     * onMapReady.
     */
    private String getAddress(double lat, double lng) {
        String dispAddress = "";
        Address address;
        Geocoder geocoder = new Geocoder(Device_Location.this, Locale.getDefault());

        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            StringBuilder stringBuilder = new StringBuilder();
            String logMessage;
            if (addresses != null) {
                address = addresses.get(0);

                // getMaxAddressLineIndex is the last valid index, or -1 when there are no lines,
                // hence the <= bound.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                    stringBuilder.append(address.getAddressLine(i)).append("\n");
                dispAddress = stringBuilder.toString();
                logMessage = dispAddress;
            }
            else
                logMessage = "No Address returned!";
            Log.w("Location address", logMessage);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Location address", "Cannot get Address!");
        }
        return dispAddress;
    }

    /**
     * Stores the map, builds a balanced-power request at a two-minute interval, and starts updates
     * right away only when permission is already held on Android M and later; earlier versions
     * grant permissions at install time. It then adds the target marker with the geocoded address
     * as its snippet and flies the camera there at zoom 18 over 2000 ms.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Add a marker in Device location and move the camera
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        LatLng deviceLatLng = new LatLng(latitude, longitude);

        locationRequest = new LocationRequest();
        locationRequest.setInterval(120000); // two minute interval
        // Making the fastest interval equal to the interval stops fixes requested by other apps
        // from reaching this callback more often than every two minutes.
        locationRequest.setFastestInterval(120000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Device_Location.this, ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                //Location Permission already granted
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                googleMap.setMyLocationEnabled(true);
            } else {
                //Request Location Permission
                requestLocationPermission();
            }
        } else {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            googleMap.setMyLocationEnabled(true);
        }

        // The address becomes the snippet that getInfoContents shows in red under the bold title.
        String address = getAddress(latitude, longitude);
        googleMap.addMarker(new MarkerOptions().position(deviceLatLng).title("Device Location").snippet(address)
                .icon(bitmapDescriptorFromDrawable(getApplicationContext(), R.drawable.location)));

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(deviceLatLng, 18), 2000, null);
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Returning null here keeps the default info-window frame, so only the inner contents
            // below are custom.
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Built anew each time a marker's window opens. The current-position marker has no
                // snippet, so its second TextView stays empty.
                LinearLayout info = new LinearLayout(Device_Location.this);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(Device_Location.this);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(Device_Location.this);
                snippet.setTextColor(Color.RED);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The extras "lat" and "lon" are read before the map is requested, so onMapReady sees them;
     * getDouble gives 0.0 for a missing key.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.location_tracker_device_location);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Location Tracker");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        latitude = extras.getDouble("lat");
        longitude = extras.getDouble("lon");

        // The client is created here, before the getMapAsync callback can use it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The layout must hold a SupportMapFragment with id map1; getMapAsync later calls
        // onMapReady on this activity.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map1);
        mapFragment.getMapAsync(this);

        // Map type buttons: normal, satellite, hybrid, terrain
        Button mapTypeNormal = findViewById(R.id.map_view1);
        mapTypeNormal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });

        Button mapTypeSatellite = findViewById(R.id.satellite1);
        mapTypeSatellite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        Button mapTypeHybrid = findViewById(R.id.hybrid1);
        mapTypeHybrid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });

        Button mapTypeTerrain = findViewById(R.id.terrain1);
        mapTypeTerrain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        //stop location updates when Activity is no longer active
        if (fusedLocationClient != null) {
            // Updates are stopped by passing the same callback object that was registered, which
            // is how the client knows which updates to remove.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the updates that onPause removed, once onMapReady has built the request.
        if (locationRequest != null && ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Answers the request made with code 99, which is only issued after onMapReady has set
     * locationRequest and googleMap. The grant is checked once more before requestLocationUpdates,
     * which needs it. A denial, or a cancelled request with empty grantResults, only shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 99:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted: start location updates
                    if (ContextCompat.checkSelfPermission(Device_Location.this,
                            ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        googleMap.setMyLocationEnabled(true);
                    }

                } else {
                    // permission denied
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
