// Stand-in for Facebook Audience Network's AdChoicesView (not on Maven Central): the small view that
// marks a Facebook ad and leads to its ad choices.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.FrameLayout;

public class AdChoicesView extends LinearLayout {
    private final NativeAd nativeAd;

    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
        this.nativeAd = nativeAd;
    }
}
