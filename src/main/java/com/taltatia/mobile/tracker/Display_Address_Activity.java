/*
 * Shows the address text that the starting intent carries under the "key" extra, or an error
 * message when that extra is absent, with a banner ad appended to mainLayout. The share button
 * prefixes the text with "Find Address:", copies it to the clipboard and opens a share chooser.
 * Both the back_map button and the system Back start an interstitial load, bring Map_location to
 * the front and finish this screen. The interstitial is shown from its own load callback rather
 * than by the code that starts the load.
 */
package com.taltatia.mobile.tracker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Display_Address_Activity extends AppCompatActivity {
    /**
     * Created anew by each setupInterstitialAd call; showInterstitial reads it and is only reached
     * from that setup's listener, so it is set by then.
     */
    private InterstitialAd interstitialAd;
    /**
     * Kept in a field so onDestroy can release the banner.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is missing; this final value is also captured by the share listener
        // below.
        final String address = getIntent().getStringExtra("key");
        setContentView(R.layout.activity_display_address);
        setupBannerAd();
        TextView locAddress = findViewById(R.id.loc_address);
        Button shareButton = findViewById(R.id.shareAddress);
        if (address == null) {
            locAddress.setText("Temporary error occured. Please try again");
        } else {
            locAddress.setText(address);
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing address is shared as the empty string, so the shared text is then just
                // "Find Address:".
                Display_Address_Activity.this.shareAddress(address == null ? "" : address);
            }
        });
        ((Button) findViewById(R.id.back_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Display_Address_Activity.this.setupInterstitialAd();
                Intent intent = new Intent(v.getContext(), Map_location.class);
                // CLEAR_TOP with SINGLE_TOP reuses a Map_location already in the task, removing
                // the activities above it, instead of stacking a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                v.getContext().startActivity(intent);
                finish();
            }
        });
    }

    private void setupBannerAd() {
        this.adView = new AdView(this);
        this.adView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        this.adView.setAdSize(AdSize.BANNER);
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        mainLayout.addView(this.adView);
        // The request is sent only after the view is attached to the layout.
        this.adView.loadAd(new AdRequest.Builder().build());
    }

    public void shareAddress(String str) {
        // For example "Main St\n" gives "Find Address:Main St\n"; this one string is both copied
        // to the clipboard and shared.
        String allText = "Find Address:" + str;
        Intent email = new Intent();
        email.putExtra(Intent.EXTRA_TEXT, "Extra Text");
        email.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, allText);
        sharingIntent.setType("text/plain");
        Intent chooser = Intent.createChooser(sharingIntent, "Share via");
        // API 11 and up use the android.content ClipboardManager with ClipData, older releases the
        // android.text one; either way allText is on the clipboard before the chooser opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("label", allText));
        } else {
            ((android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(allText);
        }
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{email});
        startActivity(chooser);
    }

    private void setupInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(adRequest);
        // The listener shows the ad as soon as it finishes loading, so a successful load leads
        // straight to a full-screen ad.
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Display_Address_Activity.this.showInterstitial();
            }
        });
    }

    public void showInterstitial() {
        // show() is skipped whenever isLoaded() returns false.
        if (this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    /**
     * Back returns to the Map_location below (or opens one) and finishes this activity, so the
     * back stack does not grow.
     */
    @Override
    public void onBackPressed() {
        // Same steps and flags as the back_map button, so both ways out behave alike.
        setupInterstitialAd();
        startActivity(new Intent(this, Map_location.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Releases the banner's resources before the activity goes away.
            adView.destroy();
        }
        super.onDestroy();
    }
}
