/*
 * Shows a support screen with a styled contact address and a native banner ad. onCreate builds the
 * view, starts loading the ad, and wires the address text to sendIssueEmail, which opens a mail
 * app with a prefilled issue form. Once the ad loads, its listener inserts it into the layout
 * through populateNativeAd, and onDestroy releases it.
 */
package com.taltatia.mobile.tracker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Objects;

public class LocationTrackerInfoActivity extends AppCompatActivity {

    private final String logTag = LocationTrackerInfoActivity.class.getSimpleName();
    /**
     * Set in loadNativeAd. The load listener compares it with the loaded ad before using it.
     */
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout nativeAdContainer;
    private LinearLayout adUnitView;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * message/rfc822 limits handlers to apps that accept mail messages. No chooser is used; if no
     * app matches, a toast says so.
     */
    private void sendIssueEmail(View view) {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL takes a String array of recipients. The body below is a numbered template
        // for the user to fill in.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mobile tracker for android - Add Number Issue");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "1. Mobile Device Model:\n" +
                "\n" +
                "2. Android Version in mobile:\n" +
                "\n" +
                "3. New number account created successfully? Yes/No\n" +
                "\n" +
                "4. Are you using the latest version of this app? Yes/No\n" +
                "\n" +
                "5. Additional comment if any:");

        // startActivity throws ActivityNotFoundException when no installed app handles the intent.
        // Catching it turns that case into a toast instead of a crash.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs only from onAdLoaded, after the identity check there. Inflates the banner layout into
     * its container, fills it from the ad, and registers the title and button as tap targets.
     */
    private void populateNativeAd(NativeBannerAd nativeBannerAd) {
        // Unregister last ad
        nativeBannerAd.unregisterView();
        // Add the Ad view into the ad container.
        nativeAdContainer = findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(LocationTrackerInfoActivity.this);
        // Inflate the Ad view.
        adUnitView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, nativeAdContainer, false);
        nativeAdContainer.addView(adUnitView);
        // Create native UI using the ad metadata.
        RelativeLayout adChoicesContainer = adUnitView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(LocationTrackerInfoActivity.this, nativeBannerAd, nativeAdContainer);
        // Clearing the holder first leaves exactly one ad-choices control in it.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        TextView nativeAdTitle = adUnitView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adUnitView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adUnitView.findViewById(R.id.native_ad_sponsored_label);
        MediaView nativeIcon = adUnitView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adUnitView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE keeps the button's space in the layout when the ad has no call to action.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Registering the Ad view for user interaction with the container that it is added to.
        nativeBannerAd.registerViewForInteraction(adUnitView, nativeIcon, clickableViews);
    }

    /**
     * Builds a new ad from the placement string resource and starts an asynchronous load. The
     * listener decides whether the result is shown.
     */
    private void loadNativeAd() {
        nativeBannerAd = new NativeBannerAd(this, getString(R.string.fb_help_native));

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
                // Race condition, load() called again before last ad was displayed
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                populateNativeAd(nativeBannerAd);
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
        // Load ad configuration.
        NativeAdBase.NativeLoadAdConfig loadAdConfig = nativeBannerAd.buildLoadAdConfig()
                .withAdListener(nativeAdListener)
                .build();
        // Load the Native Ad.
        nativeBannerAd.loadAd(loadAdConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_location_tracker_info);
        // requireNonNull throws at once if the theme provides no action bar. The two calls after
        // it rely on that check.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Location Tracker");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        loadNativeAd();
        TextView support = findViewById(R.id.support);
        TextView email = findViewById(R.id.email);
        String emailAddress = "help@mail.example\n\n";
        // The spans below cover the whole string, including its two trailing newlines.
        SpannableString content = new SpannableString(emailAddress);
        // Each span uses flags 0, and underline, bold and italic stack over the same range.
        content.setSpan(new UnderlineSpan(), 0, emailAddress.length(), 0);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, emailAddress.length(), 0);
        content.setSpan(new StyleSpan(Typeface.ITALIC), 0, emailAddress.length(), 0);
        email.setText(content);

        // Tapping the address text itself, rather than a button, starts the email intent.
        email.setOnClickListener(view -> sendIssueEmail(view));
        String finalSupportText =
                "Support:\n\n" +
                        "* If you face any error in adding number. Please click on " +
                        "the following email id link to provide details to resolve " +
                        "this issue.\n";
        support.setText(finalSupportText);
    }

    @Override
    protected void onDestroy() {
        // Frees the native ad before the activity is torn down. The null check covers the case
        // where loadNativeAd never assigned the field.
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        super.onDestroy();
    }
}
