// Stand-in for Google Play services ads' com.google.android.gms.ads.AdListener (not on Maven Central):
// the callbacks of an ad request.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
