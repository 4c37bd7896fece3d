// Stand-in for Google Play services ads' com.google.android.gms.ads.formats.NativeContentAd (not on
// Maven Central): a content native ad; the stand-in network never serves one by itself.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getCallToAction();

    public abstract java.util.List<NativeAd.Image> getImages();

    public abstract NativeAd.Image getLogo();

    /** The ad's text; null when the ad has none. */
    public CharSequence getBody() {
        return null;
    }

    /** Who placed the ad; null when not given. */
    public CharSequence getAdvertiser() {
        return null;
    }
}
