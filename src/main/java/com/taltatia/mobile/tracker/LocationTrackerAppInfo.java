/*
 * Shows a fixed help page. After hiding the title bar and going full screen, it lays out
 * location_access_menus_description, loads a banner ad and fills eight labels with hard-coded
 * instructions on setup and the app's menus. Nothing is read from input or saved.
 */
package com.taltatia.mobile.tracker;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Objects;

/**
 * Read-only screen; its only state is the banner view.
 */
public class LocationTrackerAppInfo extends AppCompatActivity {
    private AdView adView;
    private final String tag = LocationTrackerAppInfo.class.getSimpleName();

    /**
     * Must run after setContentView because the banner is looked up in the inflated layout; the
     * request carries no extra options.
     */
    private void loadAd() {
        adView = new AdView(LocationTrackerAppInfo.this);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Callback for MobileAds.initialize; the status it receives is ignored.
     */
    private static void onMobileAdsInit(InitializationStatus initializationStatus) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal is requested before setContentView, since a window feature must be set
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.location_access_menus_description);

        MobileAds.initialize(this, LocationTrackerAppInfo::onMobileAdsInit);

        // requireNonNull fails fast if the theme gives no action bar, which covers the two calls
        // that follow.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Location Tracker");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loadAd();
        // getting our text views.
        TextView createAnAccountLabelTxt = findViewById(R.id.createAnAccountLabel);
        TextView menusLabelTxt = findViewById(R.id.menusLabel);
        TextView permissionLabelTxt = findViewById(R.id.permissionLabel);
        TextView settingsLabelTxt = findViewById(R.id.settingsLabel);
        TextView thisDeviceLocationLabelTxt = findViewById(R.id.thisDeviceLocationLabel);
        TextView addDeviceLabelTxt = findViewById(R.id.addDeviceLabel);
        TextView trackDeviceLabelTxt = findViewById(R.id.trackDeviceLabel);
        TextView deviceIdLabelTxt = findViewById(R.id.thisDeviceIdLabel);

        // The texts are set in code, so changing the wording means editing these strings rather
        // than the layout.
        createAnAccountLabelTxt.setText("Create an account when you open the app for the first time. If you're using the app now, you have already completed this step!");
        menusLabelTxt.setText("Explore the available menus in the \"Mobile Location Tracker\" section.");
        permissionLabelTxt.setText("Grant background location permission by selecting \"Allow all the time\" to enable location access even when the app is closed.");
        settingsLabelTxt.setText("You can turn location access and sharing on or off anytime based on your convenience.");
        thisDeviceLocationLabelTxt.setText("Open the 'This Device Location' menu to view your current location, which can be tracked by family or friends once they add your device to their tracked device list.");
        addDeviceLabelTxt.setText("'Add Mobile Device' allows you to add a new device (family or friends) for tracking.");
        trackDeviceLabelTxt.setText("'Track Mobile Device' lets you see the list of added devices and track them by clicking the 'Track Device' button.");
        deviceIdLabelTxt.setText("'This Device PIN' contains your mobile number and PIN, which you can share with family or friends so they can add your device to their tracking list.");
    }

}
