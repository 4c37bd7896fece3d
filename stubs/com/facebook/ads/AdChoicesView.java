// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdChoicesView (not on Maven
// Central): the "AdChoices" badge shown on a native ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    private final NativeAd nativeAd;

    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
        this.nativeAd = nativeAd;
    }
}
