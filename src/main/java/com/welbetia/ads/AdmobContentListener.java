/*
 * Turns an AdMob content native ad into a pending ad item on the shared ClientAdLoader and drives
 * the same cover-then-icon pre-load as the app-install listener. The difference is that the ad's
 * logo, not an icon, becomes the avatar image. The listener reads the loader's request fields and
 * writes its pendingAds and loadState.
 */
package com.welbetia.ads;

import android.content.Context;

import com.zennonix.app.AppLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;

final class AdmobContentListener implements NativeContentAd.OnContentAdLoadedListener {

    final ClientAdLoader loader;

    AdmobContentListener(final ClientAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onContentAdLoaded(final NativeContentAd ad) {

        AppLogger.logDebug("%sReceived NativeContentAd %s", loader.logTag,
                ad.getHeadline());
        final Context context = loader.contextRef.get();
        // The ad is discarded here: no item is queued and no failure is reported.
        if (context == null) {
            AppLogger.logDebug("%sContext has been cleared, ignore adding %s ad content", loader.logTag,
                    loader.adType);
        } else {

            AdItem adItem = new AdItem(
                    AdItem.AdType.ADMOB_NATIVE_CONTENT, ad,
                    loader.placementId, loader.adType, loader.imageUrl,
                    loader.position);
            // Queuing first is required, since handleAdLoaded and the image callbacks ignore
            // impression ids missing from pendingAds.
            loader.pendingAds.put(adItem.key, adItem);

            final String impressionId = adItem.key;

            // Set the loading state
            loader.loadState = ClientAdLoader.LoadState.LOADING_AD;

            if (!loader.preloadImages) {
                AppLogger
                        .logDebug("%sPreload images is not enabled. Not going to pre-load clientAd images",
                                loader.logTag);
                loader.handleAdLoaded(impressionId, null, null);
            } else if (loader.imageLoaderRef.get() == null) {
                AppLogger
                        .logDebug("%sThe image worker is not set or the user left context. Not going to pre-load clientAd images.",
                                loader.logTag);
                loader.handleAdLoaded(impressionId, null, null);
            } else {
                // The logo is optional; a null logo gives a null URI, so only the cover is fetched
                // before the ad is reported.
                final NativeAd.Image image = ad.getLogo();
                loader.loadNativeCover(ad.getImages(), (image != null) ? image.getUri() : null, impressionId);
            }
        }
    }
}
