// Stand-in for Meta Audience Network's InterstitialAd: a load reports onError "No fill" on the main
// thread; isAdLoaded stays false.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {}

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() { return new InterstitialAdLoadConfigBuilder(); }

    public void loadAd(InterstitialLoadAdConfig config) { AudienceNetworkAds.reportNoFill(this, config.listener); }

    public boolean isAdLoaded() { return false; }

    /**
     * show never displays anything and returns false, whereas Audience Network's show displays a
     * loaded interstitial.
     */
    public boolean show() { return false; }

    public void destroy() {}

    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) { this.listener = listener; }
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() { return new InterstitialLoadAdConfig(listener); }
    }
}
