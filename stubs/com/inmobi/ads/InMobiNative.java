// Stand-in for the InMobi SDK's com.inmobi.ads.InMobiNative (not on Maven Central): a native ad whose
// load() answers "no fill" unless a test supplied the ad content (InMobiFills).
package com.inmobi.ads;

import android.content.Context;

public class InMobiNative {

    public interface NativeAdListener {
        void onAdLoadSucceeded(InMobiNative inMobiNative);
        void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus);
        void onAdDismissed(InMobiNative inMobiNative);
        void onAdDisplayed(InMobiNative inMobiNative);
        void onUserLeftApplication(InMobiNative inMobiNative);
    }

    private final long placementId;
    private NativeAdListener listener;
    private Object adContent;

    public InMobiNative(Context context, long placementId, NativeAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setNativeAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public Object getAdContent() {
        return adContent;
    }

    public void load() {
        final String content = InMobiFills.next();
        InMobiFills.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (content != null) {
                    adContent = content;
                    listener.onAdLoadSucceeded(InMobiNative.this);
                } else {
                    listener.onAdLoadFailed(InMobiNative.this, InMobiFills.noFill());
                }
            }
        });
    }

    private static final java.util.WeakHashMap<android.view.View, InMobiNative> bound = new java.util.WeakHashMap<>();

    /** The user tapped the ad: it is reported as a click and the user leaves to its landing page. */
    public void reportAdClickAndOpenLandingPage(java.util.Map<String, String> params) {
        if (listener != null) {
            listener.onUserLeftApplication(this);
        }
    }

    /** Ties the ad to the view that shows it (for its impression). */
    public static void bind(android.view.View view, InMobiNative ad) {
        bound.put(view, ad);
        if (ad.listener != null) {
            ad.listener.onAdDisplayed(ad);
        }
    }

    public static void unbind(android.view.View view) {
        bound.remove(view);
    }
}
