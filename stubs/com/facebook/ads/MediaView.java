// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.MediaView (not on Maven Central):
// the view a native ad's cover image or video is shown in.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    private NativeAd nativeAd;
    private boolean autoplay;

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /** Shows the ad's media (its cover image or video). */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
