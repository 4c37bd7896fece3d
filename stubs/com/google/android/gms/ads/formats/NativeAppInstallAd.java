// Stand-in for Google Play services ads' com.google.android.gms.ads.formats.NativeAppInstallAd (not on
// Maven Central): an app install native ad; the stand-in network never serves one by itself.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getCallToAction();

    public abstract java.util.List<NativeAd.Image> getImages();

    public abstract NativeAd.Image getIcon();

    /** The ad's text; null when the ad has none. */
    public CharSequence getBody() {
        return null;
    }
}
