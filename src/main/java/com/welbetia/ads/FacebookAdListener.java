/*
 * Listens for one Facebook native ad request made by ClientAdLoader. A successful load is wrapped
 * in a FacebookNativeAd item and queued in pendingAds, then the cover and icon pre-load begins.
 * Errors clear the loader's fetched Facebook ads and go to its failure path. The media-view flag
 * and threshold given at construction are passed through to decide whether the cover image is
 * skipped.
 */
package com.welbetia.ads;

import android.content.Context;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.network.ConfigEntries;

final class FacebookAdListener implements com.facebook.ads.AdListener {

    final ClientAdLoader loader;

    final String publisherId;

    final com.facebook.ads.NativeAd ad;

    final boolean mediaViewEnabled;

    final int threshold;

    FacebookAdListener(final ClientAdLoader loader,
            final String publisherId,
            final com.facebook.ads.NativeAd ad,
            final boolean mediaViewEnabled,
            final int threshold) {
        this.loader = loader;
        this.publisherId = publisherId;
        this.ad = ad;
        this.mediaViewEnabled = mediaViewEnabled;
        this.threshold = threshold;
    }

    @Override
    public void onError(final com.facebook.ads.AdError error) {
        // Only error code 1203 sets the tracker flag; every error, including this one, still goes
        // on to the failure path below.
        if (error.getErrorCode() == 1203) {
            final ConfigEntries config = Alaska.getEventTracker();
            config.adFacebookNotAvailable = true;

            AppLogger.logInfo("Mixpanel Updated "
                    + ConfigEntries.Metric.AdFacebookNotAvailable
                    + " to " + config.adFacebookNotAvailable);
        }

        // The fetched Facebook ads are cleared before the failure is reported.
        loader.facebookAds.clear();

        loader.handleFailure(error.getErrorCode(), error.getErrorMessage());
    }

    @Override
    public void onAdLoaded(final com.facebook.ads.Ad loadedAd) {
        AppLogger.logDebug("%sSuccessfully loaded facebook NativeAd with publisherId=%s", loader.logTag,
                publisherId);
        // A callback for any ad other than the one this listener was built for only clears the
        // loading flag; no item is created and no failure is reported.
        if (ad != loadedAd) {
            // The loaded ad is not the one of this request; stop loading.
            loader.loading = false;
        } else {

            // Detaches any view previously registered with the ad before it is wrapped.
            ad.unregisterView();

            final Context context = loader.contextRef.get();
            if (context == null) {
                // user left context.
                AppLogger.logDebug("%sContext has been cleared, ignore adding %s ad content", loader.logTag,
                        loader.adType);
            } else {
                AppLogger.logDebug("%sCreate clientAd with facebook NativeAd %s", loader.logTag, ad.getAdTitle());
                final AdItem adItem = new FacebookNativeAd(ad,
                        loader.placementId, loader.adType, loader.imageUrl,
                        loader.position, mediaViewEnabled, threshold);

                loader.pendingAds.put(adItem.key, adItem);
                loader.facebookAds.clear();
                // loadFacebookCover skips the cover when mediaViewEnabled is true and the loader's
                // createdAt is at least the threshold. For example, with threshold 5 and createdAt
                // 10, only the icon is fetched.
                loader.loadFacebookCover(ad,
                        mediaViewEnabled, threshold, adItem.key);
            }
        }
    }

    /**
     * Clicks are not handled here.
     */
    @Override
    public void onAdClicked() {
    }
}
