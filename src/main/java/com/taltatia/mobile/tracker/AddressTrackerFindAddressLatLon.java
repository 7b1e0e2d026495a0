package com.taltatia.mobile.tracker;

import C1.e_2;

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

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AddressTrackerFindAddressLatLon extends AppCompatActivity implements e_2 {

    private final String tag = AddressTrackerFindAddressLatLon.class.getSimpleName();
    private AdView adView;
    private MapView mapView;
    private C1.c_2 map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(2131427357);

        MobileAds.a(this, status -> onAdsInitialized(status));

        Objects.requireNonNull(e0()).v("Location Finder");
        e0().s(true);

        e0().t(true);

        initAdView();

        mapView = findViewById(2131231096);

        // Null on first launch; the saved bundle is read only when the activity is recreated.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }

        mapView.b(mapViewBundle);
        mapView.a(this);

        EditText latBox = findViewById(2131231074);
        EditText lonBox = findViewById(2131231091);
        Button btn = findViewById(2131231031);

        final TextView address = findViewById(2131230865);
        btn.setOnClickListener((v) -> onFindAddressClicked(latBox, lonBox, address, v));
    }

    private static void onAdsInitialized(N0.b_2 initializationStatus) {
    }

    /**
     * Both fields are required. parseDouble also accepts forms like "1e2" and surrounding spaces.
     * Range is not checked: a latitude of 100 makes the geocoder throw, which yields "", while
     * LatLng clamps it to 90 for the marker.
     */
    private void onFindAddressClicked(EditText latInputBox, EditText lonInputBox, TextView showAddressBox, View v) {
        String latStr = latInputBox.getText().toString();
        String lonStr = lonInputBox.getText().toString();

        if (!latStr.isEmpty() && !lonStr.isEmpty()) {
            try {
                double lat = Double.parseDouble(latStr);
                double lon = Double.parseDouble(lonStr);

                String address = getAddressText(lat, lon);

                // On lookup failure the box still shows "Address: " with nothing after it.
                showAddressBox.setText("Address: " + address);

                showLocationOnMap(lat, lon);

            } catch (NumberFormatException e) {
                Toast.makeText(this, "Invalid latitude or longitude", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Please enter the latitude and longitude", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "" both when nothing is found and on failure; only the log tells them apart.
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
        H0.g_2 adRequest = new H0.g_2.a_2()
                .g();
        adView.b(adRequest);
    }

    @Override
    public boolean m0() {
        onBackPressed();
        return true;
    }

    private void showLocationOnMap(double lat, double lon) {
        // map stays null until l() runs, so an early tap updates the text but places no marker.
        if (map != null) {
            LatLng latLng = new LatLng(lat, lon);
            map.d();
            map.a(new E1.e_2()
                    .r(latLng)
                    .t("Location"));
            map.f(C1.b_2.b(latLng, 15));
        }
    }

    @Override
    public void onDestroy() {
        mapView.c();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.d();
    }

    @Override
    public void onPause() {
        mapView.e();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.f();
    }

    @Override
    public void l(@NonNull C1.c_2 googleMap) {
        map = googleMap;
    }

}
