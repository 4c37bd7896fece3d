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
        private final int width;
        private final int height;

        public Image(String url) {
            this(url, 0, 0);
        }

        /** An image of known size (0 for a side that is not known). */
        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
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

    /** The ad's social line ("2 friends like this"); the stand-in's ads have none. */
    public String getAdSocialContext() {
        return null;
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
