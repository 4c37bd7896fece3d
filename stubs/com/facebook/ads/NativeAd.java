// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.NativeAd (not on Maven Central):
// a native ad whose texts are set by whoever serves it; the stand-in network never fills by itself.
package com.facebook.ads;

import android.content.Context;

public class NativeAd {
    private final String placementId;
    private String adCallToAction;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }
}
