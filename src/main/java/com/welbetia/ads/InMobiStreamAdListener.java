/*
 * Turns an InMobi stream native ad into a pending ad item and pre-loads its images through the
 * shared ClientAdLoader. The screenshot is fetched as the background first, then loadAvatar
 * fetches the icon and reports the ad loaded. Each fetch error goes to handleLoadError with this
 * impression id. The listener reads the loader's preload settings and image fetcher, and writes
 * pendingAds, loadState and imageCallback.
 */
package com.welbetia.ads;

import android.content.Context;
import android.text.TextUtils;

import com.zennonix.app.AppLogger;
import com.welbetia.util.AdHolder;
import com.welbetia.util.AdLoadListener;
import com.welbetia.util.InMobiNativeAd;

final class InMobiStreamAdListener implements AdLoadListener {

    final ClientAdLoader loader;

    InMobiStreamAdListener(final ClientAdLoader loader) {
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
            AdItem adItem = new AdItem(AdItem.AdType.INMOBI_NATIVE_STREAM, adHolder,
                    loader.placementId, loader.adType, loader.imageUrl,
                    loader.position);

            loader.pendingAds.put(adItem.key, adItem);

            // The holder is cast without a check, so a holder of another type throws here.
            InMobiNativeAd nativeAd = (InMobiNativeAd) adHolder;

            final String iconUrl = nativeAd.iconUrl;
            final String screenshotUrl = nativeAd.screenshotUrl;
            final String impressionId = adItem.key;

            // Set the loading state
            loader.loadState = ClientAdLoader.LoadState.LOADING_AD;

            // Branches are tried in order: preload off, then no fetcher, each reporting the ad
            // with no images. Next come cover preload disabled or no screenshot, which fetch only
            // the avatar. Otherwise the screenshot is fetched.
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
            } else if (loader.imagePreloadDisabled) {

                AppLogger
                        .logDebug("%sThe NativeAd image cover pre-loading is disabled.",
                                loader.logTag);
                // concerns avatar and image cover
                loader.loadAvatar(iconUrl, null, impressionId);

            } else if (TextUtils.isEmpty(screenshotUrl)) {

                // An empty screenshot URL skips the background, so loadAvatar runs with a null
                // background.
                loader.loadAvatar(iconUrl, null, impressionId);
            } else {

                // The weak reference is read again; the fetcher can be cleared between the earlier
                // check and this one, and then the ad is reported without images.
                final AdImageFetcher imageLoader = loader.imageLoaderRef.get();
                if (imageLoader == null) {
                    AppLogger
                            .logDebug("%sThe user left context or no ad image worker set. Not going to load images",
                                    loader.logTag);
                    loader.handleAdLoaded(impressionId, null, null);
                } else {
                    // The callback is stored on the loader, replacing any previous image callback.
                    loader.imageCallback = new ImageFetchListener() {
                        @Override
                        public void onImageLoaded(String localBackgroundUrl) {
                            AppLogger.logDebug(
                                    "%sSuccessfully loaded AdMob image to %s",
                                    loader.logTag, localBackgroundUrl);
                            // The local screenshot path is carried into loadAvatar, which passes
                            // it to handleAdLoaded together with the icon path.
                            loader.loadAvatar(iconUrl, localBackgroundUrl, impressionId);
                        }

                        @Override
                        public void onImageError(String imageUrl,
                                                 FetchError errorStatus, int responseCode) {
                            AppLogger.logDebug(
                                    "%sFailed to load AdMob image %s; error type %s",
                                    loader.logTag, imageUrl, errorStatus
                                            .toString());

                            // The state is still LOADING_AD during the screenshot fetch, so the
                            // failure is reported as not being an image-stage error. An impression
                            // no longer pending, for example after a timeout, is ignored.
                            loader.handleLoadError(responseCode, null, errorStatus,
                                    imageUrl, impressionId);
                        }
                    };

                    // loadImage records this URL and the start time, which the loader's timeout
                    // check uses.
                    loader.loadImage(imageLoader,
                            screenshotUrl, loader.imageCallback);
                }
            }
        }
    }
}
