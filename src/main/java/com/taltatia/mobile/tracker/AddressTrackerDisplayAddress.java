/*
 * Shows an address passed in the launching intent, lets the user copy and share it, and surrounds
 * it with two Audience Network ads. onCreate initializes the ad SDK and starts loading an
 * interstitial. It then builds the view and starts loading a native banner, which populateNativeAd
 * inserts into the layout once its listener reports success. The back-to-map button shows the
 * interstitial if it has loaded; dismissing the ad routes through onBackPressed, which finishes
 * the activity, so the screen closes either way. Both ad objects are kept in fields so onDestroy
 * can release them.
 */
package com.taltatia.mobile.tracker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

public class AddressTrackerDisplayAddress extends AppCompatActivity {

    /**
     * Log tag used by both ad listeners, built from the class name.
     */
    private final String logTag = AddressTrackerDisplayAddress.class.getSimpleName();
    /**
     * Set by loadNativeAd. The native listener reads this field rather than its callback argument,
     * and onDestroy releases it.
     */
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout nativeAdContainer;
    private LinearLayout adUnitView;
    /**
     * Created in onCreate. The back-to-map click handler reads it to choose between showing the ad
     * and closing the screen.
     */
    private InterstitialAd interstitialAd;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Copies the prefixed text to the clipboard first, then opens a share chooser with the same
     * text, so the address stays available even if the user cancels the chooser. For the address
     * "12 Main St" both carry "Find Address:12 Main St"; with an empty address only the prefix
     * remains.
     */
    public void shareAddress(String address) {
        String sharingAddress = "Find Address:" + address;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", sharingAddress);
        clipboard.setPrimaryClip(clip);

        // Handed to the chooser through EXTRA_INITIAL_INTENTS below, which lists such intents
        // ahead of the apps that match sendIntent.
        Intent excludeIntent = new Intent();
        excludeIntent.putExtra(Intent.EXTRA_TEXT, "Extra Text");
        excludeIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharingAddress );
        // The text/plain type decides which apps the chooser offers as ACTION_SEND targets.
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{excludeIntent});
        startActivity(shareIntent);
    }

    /**
     * Called only from the native listener's onAdLoaded, once the ad data is available. Inflates
     * the banner layout, fills its views from the ad's fields, and registers the view so the SDK
     * can track impressions and clicks.
     */
    private void populateNativeAd(NativeBannerAd nativeBannerAd) {
        // Unregister last ad
        nativeBannerAd.unregisterView();
        // Add the Ad view into the ad container.
        nativeAdContainer = findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(AddressTrackerDisplayAddress.this);
        // Inflate the Ad view.
        adUnitView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, nativeAdContainer, false);
        nativeAdContainer.addView(adUnitView);
        // Create native UI using the ad metadata.
        RelativeLayout adChoicesContainer = adUnitView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(AddressTrackerDisplayAddress.this, nativeBannerAd, nativeAdContainer);
        // Clearing the holder first leaves exactly one ad-choices control in it, at index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        TextView nativeAdTitle = adUnitView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adUnitView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adUnitView.findViewById(R.id.native_ad_sponsored_label);
        MediaView nativeIcon = adUnitView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adUnitView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Only the title and the call-to-action button react to taps; the icon is passed
        // separately as the media view.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Registering the Ad view for user interaction with the container that it is added to.
        nativeBannerAd.registerViewForInteraction(adUnitView, nativeIcon, clickableViews);

    }

    private void closeActivity() {
        finish();
    }

    /**
     * Creates a new NativeBannerAd from the placement string resource, attaches a listener and
     * starts an asynchronous load. Nothing is shown until onAdLoaded runs.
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

            // Fills the layout from the nativeBannerAd field, not from the ad argument.
            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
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

    /**
     * Every exit from this screen ends here: the up arrow, the system back key and the
     * interstitial's dismissal callback. closeActivity ends the activity with finish().
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is called further down. The
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The ad SDK is initialized before any ad object is created, here or in loadNativeAd.
        AudienceNetworkAds.initialize(this);
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_location_address_int));


        final InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e(logTag, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial ad dismissed callback
                Log.e(logTag, "Interstitial ad dismissed.");
                // Closing the ad also ends the screen, because onBackPressed finishes the
                // activity.
                onBackPressed();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(logTag, "Interstitial ad is loaded and ready to be displayed!");

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(logTag, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(logTag, "Interstitial ad impression logged!");
            }
        };
        // The load starts at once so the ad may be ready when the user taps the back-to-map
        // button; the button checks isAdLoaded instead of waiting.
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());

        // Every findViewById below, and the ones in populateNativeAd, depend on this layout having
        // been set.
        setContentView(R.layout.activity_display_address);
        getSupportActionBar().setTitle("Number/Address Tracker");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        loadNativeAd();
        // The caller passes the address under the extra name "key". The value is null when the
        // extra is absent.
        final String address = getIntent().getStringExtra("key");
        TextView location_address = findViewById(R.id.loc_address);
        Button shareButton = findViewById(R.id.shareAddress);
        // A missing address shows an error text, and the share button then shares an empty
        // address, which sends just the prefix.
        if (address == null) {
            location_address.setText("Temporary error occurred. Please try again");
        } else {
            location_address.setText(address);
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAddress(address == null ? "" : address);
            }
        });

        Button place = findViewById(R.id.back_map);
        place.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // If the interstitial has not finished loading, or failed to load, the screen
                // closes at once; otherwise it closes when the ad is dismissed.
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                } else {
                    closeActivity();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // interstitialAd and nativeBannerAd are set in onCreate; they are destroyed before the
        // activity itself is torn down.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }

        super.onDestroy();
    }
}
