// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.NativeAd (not on Maven Central):
// a native ad whose loadAd answers "no fill" on the main thread unless a test supplied the ad's
// texts with supply(); its images are given by URL.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        NONE, ICON, IMAGE, VIDEO
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private static final LinkedList<String[]> fills = new LinkedList<>();

    /** The next request is served with these texts and image URLs. */
    public static synchronized void supply(String title, String body, String callToAction, String iconUrl, String coverUrl) {
        fills.add(new String[] {title, body, callToAction, iconUrl, coverUrl});
    }

    private static synchronized String[] nextFill() {
        return fills.poll();
    }

    private final String placementId;
    private AdListener adListener;
    private View.OnTouchListener onTouchListener;
    private View registeredView;
    private String adTitle;
    private String adBody;
    private String adCallToAction;
    private Image adIcon;
    private Image adCoverImage;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public void loadAd() {
        loadAd(EnumSet.of(MediaCacheFlag.NONE));
    }

    public void loadAd(EnumSet<MediaCacheFlag> flags) {
        final String[] fill = nextFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (fill == null) {
                    adListener.onError(AdError.NO_FILL);
                    return;
                }
                adTitle = fill[0];
                adBody = fill[1];
                adCallToAction = fill[2];
                adIcon = fill[3] != null ? new Image(fill[3]) : null;
                adCoverImage = fill[4] != null ? new Image(fill[4]) : null;
                adListener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdBody() {
        return adBody;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public Image getAdIcon() {
        return adIcon;
    }

    public Image getAdCoverImage() {
        return adCoverImage;
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        registeredView = view;
    }

    public void unregisterView() {
        registeredView = null;
    }

    public void destroy() {
        adListener = null;
        onTouchListener = null;
        registeredView = null;
    }
}
