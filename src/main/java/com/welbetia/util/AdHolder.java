package com.welbetia.util;

/**
 * An ad of an ad network, loaded (or being loaded) for a placement.
 */
public interface AdHolder {
    /** The network's ad object. */
    Object getAd();

    /** Who is told when the ad has loaded or failed. */
    void setListener(AdLoadListener listener);

    String getPlacementId();

    boolean isLoading();

    boolean isShown();

    /** Frees the network's ad. */
    void destroy();
}
