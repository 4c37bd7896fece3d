/*
 * Wraps an InMobi strand ad in a pending ad item and reports it loaded at once, with no image
 * pre-load. Failures are passed to the loader with the network's error code and no message.
 */
package com.welbetia.ads;

import android.content.Context;

import com.zennonix.app.AppLogger;
import com.welbetia.util.AdHolder;
import com.welbetia.util.AdLoadListener;

final class InMobiStrandAdListener implements AdLoadListener {
    final ClientAdLoader loader;

    InMobiStrandAdListener(final ClientAdLoader loader) {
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

            AdItem adItem = new AdItem(AdItem.AdType.INMOBI_NATIVE_STRAND, adHolder,
                    loader.placementId, loader.adType, loader.imageUrl,
                    loader.position);
            // Queuing under the item's key comes first, because handleAdLoaded ignores keys that
            // are not in pendingAds.
            loader.pendingAds.put(adItem.key, adItem);

            loader.handleAdLoaded(adItem.key, null, null);
        }
    }
}
