/*
 * Wraps an InMobi banner ad in a pending ad item and reports it loaded straight away, without
 * pre-loading images. Load failures go to the loader's failure path with no message.
 */
package com.welbetia.ads;

import android.content.Context;

import com.zennonix.app.AppLogger;
import com.welbetia.util.AdHolder;
import com.welbetia.util.AdLoadListener;

final class InMobiBannerAdListener implements AdLoadListener {

    final ClientAdLoader loader;

    InMobiBannerAdListener(final ClientAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAdLoadFailed(final int errorCode) {
        loader.handleFailure(errorCode, null);
    }

    @Override
    public void onAdLoaded(final AdHolder adHolder) {
        Context context = loader.contextRef.get();
        if (context == null) {
            AppLogger.logDebug("%sContext has been cleared, ignore adding %s ad content", loader.logTag,
                    loader.adType);
        } else {
            AdItem adItem = new AdItem(AdItem.AdType.INMOBI_BANNER_AD, adHolder,
                    loader.placementId, loader.adType, loader.imageUrl,
                    loader.position);

            loader.pendingAds.put(adItem.key, adItem);

            // The item was queued just above; handleAdLoaded needs that key in pendingAds to store
            // and report the ad.
            loader.handleAdLoaded(adItem.key, null, null);
        }
    }
}
