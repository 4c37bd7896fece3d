package com.welbetia.util;

import android.content.Context;

import com.welbetia.ads.AdCallback;
import com.welbetia.ads.AdConfigs.AdSizeType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * One pooled AdMob banner view of a publisher id and size, with the state of its last request.
 * A loaded banner is passed on as the load result; a failed one as its error code.
 */
public class AdMobBannerEntry extends AdLoadResult {
    public final AdSizeType adSizeType;
    /** The ad the banner is shown for; cleared when the view is re-used. */
    public String adId;
    public AdRequest adRequest;
    public boolean loading;
    public boolean loaded;
    public boolean failed;
    public boolean opened;
    public boolean clicked;
    private AdCallback listener;

    public AdMobBannerEntry(Context context, String adUnitId, AdSizeType adSizeType) {
        this.adSizeType = adSizeType;
        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSizeType.toAdSize(adSizeType));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
                loaded = true;
                if (listener != null) {
                    listener.onResult(AdMobBannerEntry.this);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                failed = true;
                if (listener != null) {
                    listener.onProgress(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                opened = true;
            }

            @Override
            public void onAdLeftApplication() {
                clicked = true;
            }
        });
    }

    /** Who is told of the result of the banner's requests. */
    public void setAdListener(AdCallback listener) {
        this.listener = listener;
    }
}
