package com.welbetia.ads;

/**
 * Told by a {@link ClientAdLoader} how its request to an ad network went: the request was sent,
 * the ad loaded, the ad failed to load, or its images failed to load.
 */
public interface ClientAdListener {

    /** The ad of the opportunity has loaded. */
    void onAdLoaded(String placementId, String opportunityId, int requestOrdinal, String payloadData);

    /** The network answered the request with an error (for instance no fill). */
    void reportLoadFailure(String placementId, String opportunityId, int requestOrdinal, int statusCode,
            String errorMessage, int batchSize, boolean prefetch);

    /** The ad loaded but one of its images could not be fetched. */
    void reportImageLoadFailure(String placementId, String opportunityId, int requestOrdinal, String url,
            ImageFetchListener.FetchError error, int statusCode, String errorMessage, String assetId,
            boolean isNative, int batchSize, boolean prefetch);

    /** The request was sent to the network. */
    void trackRequest(String placementId, String opportunityId, int requestOrdinal, boolean trackingEnabled);
}
