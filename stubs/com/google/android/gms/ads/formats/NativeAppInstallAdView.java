// Stand-in for Google Play services ads' NativeAppInstallAdView (not on Maven Central): the frame an
// app install ad is drawn in; it keeps the ad and the views that show its parts.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAppInstallAdView extends FrameLayout {
    private NativeAd nativeAd;
    private View iconView;
    private View headlineView;
    private View bodyView;
    private View callToActionView;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }
    private View imageView;

    public void setImageView(View view) {
        imageView = view;
    }
}
