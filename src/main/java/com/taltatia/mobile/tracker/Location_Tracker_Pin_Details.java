/*
 * Shows this device's own mobile number and PIN, read from the private "file" preferences, so the
 * user can pass them to whoever will track this device, and fills a native banner ad slot once an
 * ad arrives. onCreate sets up the full-screen layout and action bar, starts the ad load and then
 * fills the PIN text. The ad shows up later through the listener, which calls renderBannerAd. The
 * share button hands the exact displayed text to shareDetails, which wraps it in a plain-text send
 * intent.
 */
package com.taltatia.mobile.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

public class Location_Tracker_Pin_Details extends AppCompatActivity {
    private LinearLayout adUnitView;
    private final String logTag = Location_Tracker_Pin_Details.class.getSimpleName();
    /**
     * Holds the ad created by the latest loadBannerAd call; onAdLoaded compares the callback's ad
     * against it, so only this instance is ever rendered.
     */
    private NativeBannerAd bannerAd;
    private NativeAdLayout adContainer;


    /**
     * Builds the ad unit view inside the container and binds the loaded ad to it; called only from
     * onAdLoaded, because it reads fields that exist only after a successful load.
     */
    private void renderBannerAd(NativeBannerAd nativeBannerAd) {
        // Drops any earlier view registration first, so the registerViewForInteraction call at the
        // end is the only one active for this ad.
        nativeBannerAd.unregisterView();
        adContainer = findViewById(R.id.native_banner_ad_container);
        //set the view of that ad to be adUnitView and also display call to action(CTA)
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with attachToRoot false so the container supplies layout params, then attached
        // explicitly on the next line.
        adUnitView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, adContainer,
                false);
        adContainer.addView(adUnitView);
        //put the ad options view into its container
        RelativeLayout adChoiceContainer = adUnitView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeBannerAd,
                adContainer);
        // Clearing first keeps exactly one options view in the choices container if this runs
        // again.
        adChoiceContainer.removeAllViews();
        adChoiceContainer.addView(adOptionsView, 0);

        TextView title = adUnitView.findViewById(R.id.native_ad_title);
        TextView socialContext = adUnitView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredContext = adUnitView.findViewById(R.id.native_ad_sponsored_label);
        MediaView mediaView = adUnitView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adUnitView.findViewById(R.id.native_ad_call_to_action);

        //set all the text view and media
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
        // when the ad has no call to action.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        title.setText(nativeBannerAd.getAdvertiserName());
        socialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredContext.setText(nativeBannerAd.getSponsoredTranslation());
        // Only the title and the call-to-action button respond to taps; the context labels and
        // icon are not in this list.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(title);
        clickableViews.add(nativeAdCallToAction);
        nativeBannerAd.registerViewForInteraction(adUnitView, mediaView, clickableViews);
    }
    private void loadBannerAd(){
        // The placement id comes from the fb_help_native string resource.
        bannerAd = new NativeBannerAd(this, getString(R.string.fb_help_native));
        //Initialize the nativeAd object and load ad using loadAd method
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(logTag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(logTag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (bannerAd == null || bannerAd != ad) {
                    return;
                }
                renderBannerAd(bannerAd);
                Log.d(logTag, "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(logTag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(logTag, "Native ad impression logged!");
            }
        };
        // The listener travels in the load config; loadAd returns at once and every callback
        // arrives later.
        NativeAdBase.NativeLoadAdConfig loadAdConfig = bannerAd.buildLoadAdConfig()
                .withAdListener(nativeAdListener)
                .build();
        bannerAd.loadAd(loadAdConfig);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.location_tracker_pin_details);

        // Enable back button on action bar
        getSupportActionBar().setTitle("Location Tracker");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Facebook Ads
        loadBannerAd();
        // Missing keys default to "", so with nothing saved the text reads "Mobile Number: " then
        // a new line and "PIN: " with both values blank.
        SharedPreferences prefs = getSharedPreferences("file", MODE_PRIVATE);
        String num = prefs.getString("phoneNum","");
        String pin = prefs.getString("password","");
        TextView pinTextView = findViewById(R.id.pin_text);

        // Final so the click listener can capture it; the shared text is always identical to the
        // displayed text.
        final String a = "Mobile Number: " + num + "\nPIN: " + pin;
        pinTextView.setText(a);

        Button sendDetails = findViewById(R.id.account_details);
        sendDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDetails(a);
            }
        });


    }

    /**
     * Sends the details through whichever app the user picks; for details "Mobile Number:
     * 555\nPIN: 12" the body is the fixed heading line, a blank line, then those two lines.
     */
    public void shareDetails(String details)
    {
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Mobile Location Tracker");
            String body = "\nMobile Location Tracker: Find the details to add in your device list\n\n" + details;
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // Wrapping in a chooser shows the app picker every time instead of reusing a
            // remembered default.
            startActivity(Intent.createChooser(intent, "Share Details"));

        }

    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }
}
