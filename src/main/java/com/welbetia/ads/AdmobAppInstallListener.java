/*
 * Turns an AdMob app-install native ad into a pending ad item on the shared ClientAdLoader, then
 * either reports it loaded at once or starts the image chain. The chain is loadNativeCover, which
 * fetches the first image as the cover, and then the ad icon. The listener reads the loader's
 * request fields (placement, type, image URL, position) and writes its pendingAds map and
 * loadState.
 */
package com.welbetia.ads;

import android.content.Context;

import com.zennonix.app.AppLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

final class AdmobAppInstallListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {

    final ClientAdLoader loader;

    AdmobAppInstallListener(final ClientAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {

        AppLogger.logDebug("%sReceived NativeAppInstallAd %s", loader.logTag, ad.getHeadline());
        final Context context = loader.contextRef.get();
        // With the context gone, the ad is dropped without being added to pendingAds, and no
        // failure is reported from here.
        if (context == null) {
            // user left context.
            AppLogger.logDebug("%sContext has been cleared, ignore adding %s ad content", loader.logTag,
                    loader.adType);
        } else {
            AdItem adItem = new AdItem(
                    AdItem.AdType.ADMOB_NATIVE_APP_INSTALL, ad,
                    loader.placementId, loader.adType, loader.imageUrl,
                    loader.position);
            // The item must be in pendingAds before handleAdLoaded or loadNativeCover runs,
            // because both look the impression up by key and ignore keys that are not pending.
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
                        .logDebug("%sThe image worker is not set or the user left context. Not going to pre-load clientAd images",
                                loader.logTag);
                loader.handleAdLoaded(impressionId, null, null);
            } else {
                final NativeAd.Image image = ad.getIcon();
                // A missing icon passes a null URI, so the chain ends after the cover and the item
                // is reported with no avatar.
                loader.loadNativeCover(ad.getImages(), (image != null) ? image.getUri() : null, impressionId);
            }
        }
    }
}
