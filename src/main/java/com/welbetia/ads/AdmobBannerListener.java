/*
 * Wraps an AdMob banner result in a pending ad item and reports it loaded at once, without image
 * pre-loading. Callbacks that are not results are routed into the loader's failure path.
 */
package com.welbetia.ads;

import android.content.Context;

import com.zennonix.app.AppLogger;
import com.welbetia.util.AdLoadResult;

final class AdmobBannerListener implements AdCallback {

    final ClientAdLoader loader;

    AdmobBannerListener(ClientAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onProgress(int progress) {
        // Any progress callback is handled as a failure, with the progress value passed as the
        // error code.
        loader.handleFailure(progress, null);
    }

    @Override
    public void onResult(AdLoadResult result) {
        Context context = loader.contextRef.get();
        if (context == null) {
            AppLogger.logDebug("%sContext has been cleared, ignore adding %s ad content", loader.logTag,
                    loader.adType);
        } else {
            AdItem adItem = new AdItem(AdItem.AdType.ADMOB_BANNER, result,
                    loader.placementId, loader.adType, loader.imageUrl,
                    loader.position);
            // Links the banner result to its ad item
            result.uniqueId = adItem.uniqueId;

            loader.pendingAds.put(adItem.key, adItem);

            // The key was put in pendingAds just above, which lets handleAdLoaded find and store
            // the item.
            loader.handleAdLoaded(adItem.key, null, null);
        }
    }
}
