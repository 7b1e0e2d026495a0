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

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class Device_Location extends androidx.appcompat.app.c_2
        implements i1.e_2 {
    double latitude = 0, longitude = 0;

    private i1.c_2 googleMap;

    LocationRequest locationRequest;

    SupportMapFragment mapFragment;

    k1.c_2 currentMarker;
    Location lastLocation;

    h1.b_2 fusedLocationClient;

    h1.e_2 locationCallback = new h1.e_2() {
        @Override
        public void b(LocationResult locationResult) {
            List<Location> locationList = locationResult.d();
            if (locationList.size() > 0) {
                //The last location in the list is used
                Location location = locationList.get(locationList.size() - 1);
                Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                lastLocation = location;
                if(currentMarker != null){
                    currentMarker.c();
                }

                //Place current location marker
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                k1.d_2 markerOptions = new k1.d_2();
                markerOptions.q(latLng);
                markerOptions.s("Current Position");
                markerOptions.m(k1.b_2.a(300.0F));
                currentMarker = googleMap.a(markerOptions);
            }
        }
    };

    private k1.a_2 bitmapDescriptorFromDrawable(Context context, int drawable) {
        Drawable vectorDrawable = androidx.core.content.a_2.d(context, drawable);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return k1.b_2.b(bitmap);
    }

    private void requestLocationPermission() {
        if (androidx.core.content.a_2.a(Device_Location.this, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (androidx.core.app.b_2.l(Device_Location.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this)
                        .l("Location Permission Needed")
                        .g("This app needs the Location permission, please accept to use location functionality")
                        .j("OK", (dialog, which) -> {
                            //Prompt the user once explanation has been shown
                            androidx.core.app.b_2.k(Device_Location.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    99);
                        });
                builder.a().show();
            } else {
                // No explanation needed, we can request the permission.
                androidx.core.app.b_2.k(Device_Location.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
        }
    }

    private String getAddress(double lat, double lng) {
        String dispAddress = "";
        Address address;
        Geocoder geocoder = new Geocoder(Device_Location.this, Locale.getDefault());

        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            StringBuilder stringBuilder_1 = new StringBuilder();
            String logMessage;
            if (addresses != null) {
                address = addresses.get(0);

                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                    stringBuilder_1.append(address.getAddressLine(i)).append("\n");
                dispAddress = stringBuilder_1.toString();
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

    @Override
    public void f(i1.c_2 googleMap_) {
        // Add a marker in Device location and move the camera
        googleMap = googleMap_;
        googleMap.e().a(true);
        LatLng location_1 = new LatLng(latitude, longitude);

        locationRequest = new LocationRequest();
        locationRequest.q(120000); // two minute interval
        locationRequest.p(120000);
        // balanced power accuracy
        locationRequest.s(102);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.a_2.a(Device_Location.this, ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                //Location Permission already granted
                fusedLocationClient.a(locationRequest, locationCallback, Looper.myLooper());
                googleMap.i(true);
            } else {
                //Request Location Permission
                requestLocationPermission();
            }
        } else {
            fusedLocationClient.a(locationRequest, locationCallback, Looper.myLooper());
            googleMap.i(true);
        }

        String add = getAddress(latitude, longitude);
        googleMap.a(new k1.d_2().q(location_1).s("Device Location").r(add)
                .m(bitmapDescriptorFromDrawable(getApplicationContext(), R.drawable.location)));

        googleMap.c(i1.b_2.b(location_1, 18), 2000, null);
        googleMap.g(new i1.c_2.b_2() {
            @Override
            public View a(k1.c_2 marker) {
                return null;
            }

            @Override
            public View b(k1.c_2 marker) {
                LinearLayout info = new LinearLayout(Device_Location.this);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(Device_Location.this);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.b());

                TextView snippet = new TextView(Device_Location.this);
                snippet.setTextColor(Color.RED);
                snippet.setText(marker.a());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });

    }

    @Override
    public boolean k0() {
        onBackPressed();
        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.location_tracker_device_location);
        androidx.appcompat.app.a_2 actionBar = d0();
        actionBar.v("Location Tracker");
        actionBar.s(true);
        actionBar.t(true);

        Bundle extras = getIntent().getExtras();
        latitude = extras.getDouble("lat");
        longitude = extras.getDouble("lon");

        fusedLocationClient = h1.f_2.a(this);

        mapFragment = (SupportMapFragment) S().g0(R.id.map1);
        mapFragment.E1(this);

        // Map type buttons: normal, satellite, hybrid, terrain
        Button Map_Click = (Button) findViewById(R.id.map_view1);
        Map_Click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleMap.h(1);
            }
        });

        Button Satellite_Click = (Button) findViewById(R.id.satellite1);
        Satellite_Click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleMap.h(2);
            }
        });

        Button Hybrid_Click = (Button) findViewById(R.id.hybrid1);
        Hybrid_Click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleMap.h(4);
            }
        });

        Button Terrain_Click = (Button) findViewById(R.id.terrain1);
        Terrain_Click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                googleMap.h(3);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        //stop location updates when Activity is no longer active
        if (fusedLocationClient != null) {
            fusedLocationClient.d(locationCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 99:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted: start location updates
                    if (androidx.core.content.a_2.a(Device_Location.this,
                            ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        fusedLocationClient.a(locationRequest, locationCallback, Looper.myLooper());
                        googleMap.i(true);
                    }

                } else {
                    // permission denied
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
