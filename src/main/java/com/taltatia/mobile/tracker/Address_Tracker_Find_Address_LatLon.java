/*
 * Screen that turns a typed latitude and longitude into a street address and also shows a native
 * banner ad. onCreate starts the ad load and wires the button. A tap checks both fields on the UI
 * thread, runs reverseGeocode on a worker thread, and posts the text back into the result view.
 * The ad path is separate: loadNativeAd builds the ad and its listener, and onAdLoaded passes the
 * current ad to populateAdView, which inflates the ad unit into the container.
 */
package com.taltatia.mobile.tracker;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Only ad state lives in fields; the input and result views stay local and are captured by the
 * button listener set up in onCreate.
 */
public class Address_Tracker_Find_Address_LatLon extends AppCompatActivity {

    // Native Ads
    private final String tag = Address_Tracker_Find_Address_LatLon.class.getSimpleName();
    /**
     * Replaced on each loadNativeAd call; onAdLoaded compares incoming ads against it, so
     * callbacks for any other instance are ignored.
     */
    private NativeBannerAd nativeBannerAd;
    /**
     * Looked up in populateAdView rather than in onCreate, so it stays null until an ad has
     * loaded.
     */
    private NativeAdLayout adContainer;
    /**
     * The ad unit most recently inflated and added to the container.
     */
    private LinearLayout adView;

    /**
     * Returns the first match's address lines joined by newlines, or an empty string when the
     * lookup yields nothing or fails; errorMessage only feeds the log. The call blocks, so callers
     * run it off the UI thread.
     */
    private String reverseGeocode(double latitude, double longitude) {
        String str = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String errorMessage = "";
        try {
            // Call the synchronous getFromLocation() method by passing in the lat/long values.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // A non-null but empty list makes get(0) throw, and the catch below turns that into an
            // empty return as well.
            if (addresses != null) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder("");
                // getMaxAddressLineIndex is inclusive and is -1 when the address has no lines, in
                // which case nothing is appended; two lines A and B give "A\nB\n", trailing
                // newline included.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    sb.append(address.getAddressLine(i)).append("\n");
                }
                str = sb.toString();
                errorMessage = sb.toString();
            } else {
                errorMessage = "No Address returned!";
            }
            Log.w("Current loction address", errorMessage);
        } catch (Exception e) {
            // Covers the IOException from a network failure and the IllegalArgumentException
            // Geocoder throws for a latitude outside -90..90 or a longitude outside -180..180; in
            // each case str stays empty.
            e.printStackTrace();
            errorMessage = "Canont get Address!";
            Log.w("Current loction address", errorMessage);
        }
        return str;
    }

    private void populateAdView(NativeBannerAd nativeBannerAd) {
        // Unregister last ad
        nativeBannerAd.unregisterView();

        // Add the Ad view into the ad container.
        adContainer = findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with attachToRoot false so the LinearLayout itself is returned for the cast,
        // then added to the container explicitly.
        adView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, adContainer, false);
        adContainer.addView(adView);

        // Add the AdOptions view.
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeBannerAd, adContainer);
        // Clears the container first, so the options view is its only child, at index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        MediaView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the row does not shift when an
        // ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    /**
     * Validates both fields on the calling UI thread, showing a toast and returning on bad input.
     * Otherwise it starts one worker thread per tap, so repeated taps can overlap, and whichever
     * lookup finishes last sets the text.
     */
    private void showAddressFromInput(EditText latitudeInput, EditText longitudeInput, TextView addressResult, View view){

        // Empty fields are rejected here; text that does not parse as a double, such as "-" or
        // ".", gets its own toast below.
        if(latitudeInput.getText().length() == 0 || longitudeInput.getText().length() == 0){
            Toast.makeText(this, "Please enter the latitude and longitude", Toast.LENGTH_LONG).show();
            return;
        }

        // Appending "" turns each Editable into a String.
        String lat = latitudeInput.getText() + "";
        String lon = longitudeInput.getText() + "";

        // Both are assigned only inside the try, and the catch returns, so afterwards each is
        // definitely assigned once and counts as effectively final for the lambda below.
        double latitude, longitude;
        try {
            // parseDouble trims surrounding whitespace and accepts forms such as "1e1". No range
            // check happens here, so "95" parses, the geocoder then throws, and the view shows
            // "Address: " with nothing after it.
            latitude = Double.parseDouble(lat);
            longitude = Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid latitude or longitude", Toast.LENGTH_LONG).show();
            return;
        }

        // The geocoder may wait on the network, so it runs on its own thread.
        new Thread(() -> {
            String address = reverseGeocode(latitude, longitude);

            String res = "Address: " + address;
            // Views may only be changed on the UI thread, so the text is posted back; an empty
            // lookup still shows the "Address: " prefix.
            runOnUiThread(() -> addressResult.setText(res));
        }).start();
    }

    /**
     * Creates a new ad object on each call and stores it in the field; the listener reads the
     * field when a callback arrives, not a captured copy.
     */
    private void loadNativeAd() {
        nativeBannerAd = new NativeBannerAd(this, getString(R.string.fb_help_native));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(tag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(tag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Inflate Native Banner Ad into Container
                populateAdView(nativeBannerAd);
                Log.d(tag, "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(tag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(tag, "Native ad impression logged!");
            }
        };

        // load the ad
        nativeBannerAd.loadAd(
                nativeBannerAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's Up arrow act like Back; returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_find_address_lat_lon);
        // Toolbar
        getSupportActionBar().setTitle("Mobile Tracker for Android");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Native Banner Ad
        loadNativeAd();

        // Get the latitude and longitude from user input and find the address
        EditText latitudeInput = findViewById(R.id.lat);
        EditText longitudeInput = findViewById(R.id.lon);
        Button btn = findViewById(R.id.get_address);
        TextView addressResult = findViewById(R.id.address);
        // The lambda captures the three views as locals, so they need no member fields.
        btn.setOnClickListener((View view) -> {
            showAddressFromInput(latitudeInput, longitudeInput, addressResult, view);
        });
    }
}
