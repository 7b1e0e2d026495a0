// Stand-in for Meta Audience Network's NativeAdBase: loads never fill (onError "No fill" on the main
// thread), so the ad texts stay null.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase implements Ad {
    NativeAdBase(Context context, String placementId) {}

    public NativeAdLoadConfigBuilder buildLoadAdConfig() { return new NativeAdLoadConfigBuilder(); }

    public void loadAd(NativeLoadAdConfig config) { AudienceNetworkAds.reportNoFill(this, config.listener); }

    public void unregisterView() {}

    public void destroy() {}

    /**
     * This stub always returns false; in Audience Network it tells whether the loaded ad has a
     * call-to-action.
     */
    public boolean hasCallToAction() { return false; }

    public String getAdCallToAction() { return null; }

    public String getAdvertiserName() { return null; }

    public String getAdSocialContext() { return null; }

    public String getSponsoredTranslation() { return null; }

    public static final class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) { this.listener = listener; }
    }

    public static final class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() { return new NativeLoadAdConfig(listener); }
    }
}
