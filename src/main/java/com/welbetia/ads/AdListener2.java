package com.welbetia.ads;

/**
 * Listener interface for ad requests and their results.
 */
public interface AdListener2 {

    /**
     * When a native ad has been requested.
     */
    void onAdRequested(String placementId, String adType, int width, int indexInStream, String adId, int retryCount, boolean fetchedFromCache);

    /**
     * Reports a failed load for a placement. Unlike onAdFetchFailed, it carries no retry or cache
     * information.
     */
    void onAdLoadFailed(String placementId, String adType, int errorCode, String errorMessage);

    /**
     * When an image fetch failed.
     */
    void onAdFetchFailed(String placementId, String adType, int retryAttempt, String errorMessage, ImageFetchListener.FetchError fetchError, int indexInStream, String adId, String details, boolean fetchedFromCache, int retryCount, boolean willRetry);

    /**
     * Called when an ad is completely received.
     */
    void onAdReady(String adId, String adType, int indexInStream, boolean fromCache);
}
