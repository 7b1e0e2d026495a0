/*
 * Shows this phone's position on a map and reports each fix to the server. onCreate reads phoneNum
 * and password from the "file" preferences and requests the map. onMapReady builds a
 * balanced-power request every two minutes and starts updates once fine location is granted,
 * asking for it otherwise. Each fix replaces the single marker, moves the camera and calls
 * updateLocation, whose UpdateLocationTask posts number, pin, lat and lon form-encoded on a shared
 * five-thread pool and toasts the first reply line. Updates stop in onPause and resume in onResume
 * once onMapReady has run.
 */
package com.taltatia.mobile.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own OnMapReadyCallback; the map and the location request exist only after onMapReady
 * has run.
 */
public class LocationTrackerMobileLocation extends AppCompatActivity implements OnMapReadyCallback {

    // executor channel created for running task on separate thread
    private static final Executor executor = Executors.newFixedThreadPool(5);

    /**
     * Map fragment from the layout; getMapAsync on it leads to onMapReady.
     */
    SupportMapFragment mapFragment;
    /**
     * Null until onMapReady; the map-type buttons and the location callback draw on it.
     */
    GoogleMap map;
    /**
     * Null until onMapReady builds it; onResume relies on that to skip restarting updates before
     * the map exists.
     */
    LocationRequest locationRequest;
    /**
     * Latest fix delivered to the callback.
     */
    Location lastLocation;
    /**
     * The one current-position marker; each fix removes it and adds a new one.
     */
    Marker marker;

    /**
     * number, pin, latitude and longitude keep the last values sent by updateLocation; phoneNum
     * and password are loaded in onCreate and default to "".
     */
    String number = "", pin = "", latitude = "", longitude = "", phoneNum = "", password = "";

    /**
     * Created in onCreate; onPause, onResume, onMapReady and the permission result start or stop
     * updates through it.
     */
    FusedLocationProviderClient fusedLocationClient;

    private AdView adView;
    private final String tag = LocationTrackerMobileLocation.class.getSimpleName();

    /**
     * Does nothing when fine location is already granted. If the system says a rationale is due,
     * an explanation dialog appears first and its OK button makes the request; otherwise the
     * request is made directly. Request code 99 is the one onRequestPermissionsResult handles.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){

                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(
                                    LocationTrackerMobileLocation.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    99
                                );
                            }
                        }).create().show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
        }
    }

    /**
     * Binds the banner from the inflated layout, so it must follow setContentView, and loads an ad
     * with an empty request.
     */
    private void loadAd() {
        adView = new AdView(LocationTrackerMobileLocation.this);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The status from MobileAds.initialize is ignored.
     */
    private static void onMobileAdsInit(InitializationStatus initializationStatus) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {


        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);

        locationRequest = new LocationRequest();

        locationRequest.setInterval(120000);

        locationRequest.setFastestInterval(120000);

        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                map.setMyLocationEnabled(true);
            } else {
                // Updates then start from onRequestPermissionsResult once the user grants access.
                requestLocationPermission();
            }
        } else {

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

            map.setMyLocationEnabled(true);
        }
    }

    // LocationCallback - Called when FusedLocationProviderClient has a new Location

    LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {

            // Several fixes can arrive in one result; only the last, newest one is used, and an
            // empty list is ignored.
            List<Location> locationList = locationResult.getLocations();

            if (locationList.size() > 0) {
                Location location = locationList.get(locationList.size() - 1);
                Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                lastLocation = location;

                if(marker!=null) {
                    // Removing the old marker first keeps a single marker on the map.
                    marker.remove();
                }

                //Place current position marker
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title("Current Position");
                // defaultMarker takes a hue in degrees, here 300.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300f));
                marker = map.addMarker(markerOptions);

                //move map camera
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));

                // Every fix triggers a POST with the credentials read in onCreate; if they were
                // never saved, empty strings are sent.
                updateLocation(phoneNum, password, location.getLatitude(), location.getLongitude());

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mobile_location_map);

        MobileAds.initialize(this, LocationTrackerMobileLocation::onMobileAdsInit);

        Objects.requireNonNull(getSupportActionBar()).setTitle("Location Tracker");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loadAd();

        SharedPreferences pref;

        // Reads credentials stored under the "file" preferences; missing keys become "".
        pref = getSharedPreferences("file", MODE_PRIVATE);
        phoneNum = pref.getString("phoneNum", "");
        password = pref.getString("password", "");

        // Construct a FusedLocationProviderClient.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // onMapReady runs later on the main thread once the map is ready.
        mapFragment.getMapAsync(this);

        Button normalMapBtn = findViewById(R.id.normalMapBtn);
        Button hybridMapBtn = findViewById(R.id.hybridMapBtn);
        Button satelliteMapBtn = findViewById(R.id.satelliteMapBtn);
        Button terrainMapBtn = findViewById(R.id.terrainMapBtn);

        normalMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map-type buttons switch the display mode of the map assigned in onMapReady.
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });

        hybridMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });

        satelliteMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        terrainMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        //stop location updates when Activity is no longer active
        if (fusedLocationClient != null) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        map.setMyLocationEnabled(true);
                    }
                } else {
                    // permission denied!
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // build query from json data
    public String buildQuery(JSONObject params) throws UnsupportedEncodingException, JSONException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key = itr.next();
            Object value = params.get(key);

            if (first) {
                first = false;
            } else{
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(value.toString(), "UTF-8"));

        }

        return result.toString();
    }

    // method to update location to server
    public void updateLocation (String phoneNumber, String pin, double lat, double lon){

        this.number = phoneNumber;
        this.pin = pin;
        this.latitude = Double.toString(lat);
        this.longitude = Double.toString(lon);

        new UpdateLocationTask().start(
                LocationTrackerMobileLocation.this,
                this.number,
                this.pin,
                this.latitude,
                this.longitude,
                System.getProperty("tracker.server", "https://server.example") + "/Apps/MobileTrackerforAndroid/updatedata.php"
        );
    }


    /**
     * Created per fix; each instance shows its own loading dialog, which start opens and
     * dismissAndShow or showToast closes.
     */
    public class UpdateLocationTask {
        LoadingDialog progressDialog;

        public UpdateLocationTask() {
            progressDialog = new LoadingDialog(LocationTrackerMobileLocation.this);
        }
        // function which dismisses the loading dialog and shows toast on UI thread but note this method is called from executed separate thread
        private void showToast(final Context ctx, final String textTobeShown) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // as in dismissAndShow, no dismiss() on a dead activity
                    if (!isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ctx, textTobeShown, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Toasts through the activity rather than ctx; any exception from the toast is printed and
         * swallowed.
         */
        private void showMessage(Context ctx, String message) {
            try{
                Toast.makeText(LocationTrackerMobileLocation.this, message, Toast.LENGTH_SHORT).show();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        /**
         * Runs on the main thread from the post in postLocation. The dialog is only dismissed when
         * ctx is an Activity that is not finishing, and an IllegalArgumentException from dismiss
         * is logged. The reply is shown as a toast in every case, empty when the server sent
         * nothing.
         */
        private void dismissAndShow(Context ctx, String message) {
            if ((ctx instanceof Activity)) {
                // To handle calling dismiss() on dead activity
                if (!((Activity) ctx).isFinishing()) {
                    try {
                        if ( progressDialog != null && progressDialog.isShowing() ) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e("ProgressDialog", "Dialog dismiss failed", e);
                    }
                }
            }
            showMessage(ctx, message);
        }

        /// function which processes http post request
        private void postLocation(String postUrl, String num, String pin, String lat, String lon, final Context ctx) {

            HttpURLConnection conn = null;
            try {
                // create url instance
                URL url = new URL(postUrl);
                // json object which stores parameter data in key value pair
                JSONObject postData = new JSONObject();
                postData.put("number", num);
                postData.put("pin", pin);
                postData.put("lat", lat);
                postData.put("lon", lon);
                // only the parameter names are logged, the pin stays out of the log
                Log.e("params", String.valueOf(postData.names()));

                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream outputStream= conn.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
                );

                bufferedWriter.write(buildQuery(postData));
                bufferedWriter.flush();
                bufferedWriter.close();
                // Closing the writer sends the complete body before getResponseCode waits for the
                // status.
                outputStream.close();

                int code = conn.getResponseCode();
                if(code == HttpURLConnection.HTTP_OK){
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream())
                    );
                    StringBuffer stringBuffer = new StringBuffer();

                    // only the first line of the response is read
                    String line = bufferedReader.readLine();
                    // With an empty body readLine returns null and the toast shows an empty
                    // message.
                    if(line!=null)
                        stringBuffer.append(line);
                    bufferedReader.close();

                    String response = stringBuffer.toString();

                    new Handler(Looper.getMainLooper()).post(() -> dismissAndShow(ctx, response));
                }
                else{
                    showToast(ctx, "HTTP error: " + code);
                }

            } catch (Exception e){
                showToast(ctx, "Error Occurred: Try again later: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        // public method which is called from parent, which shows loading dialog box and starts executing thread
        public void start(Context ctx, String number, String pin, String latitude, String longitude, String url) {
            progressDialog.setMessage("Loading..");
            progressDialog.show();
            executor.execute(() -> {
                postLocation(url, number, pin, latitude, longitude, ctx);
            });
        }
    }

}
