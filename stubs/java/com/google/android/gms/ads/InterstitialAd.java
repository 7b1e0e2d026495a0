// Stand-in for Google Mobile Ads' (older) InterstitialAd: a load never fills, so isLoaded stays false.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {}

    public void loadAd(AdRequest adRequest) {}

    public boolean isLoaded() { return false; }

    public void show() {}
}
