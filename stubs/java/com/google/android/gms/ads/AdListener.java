// Stand-in for Google Mobile Ads' AdListener: callbacks an app may override; the stand-ins never load an ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
}
