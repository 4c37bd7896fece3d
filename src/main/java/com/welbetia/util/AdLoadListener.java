package com.welbetia.util;

/**
 * Basic callback interface used to notify requesters whether ads are ready and
 * available.
 */
public interface AdLoadListener {

    /**
     * Called if the given ad request failed. The type will depend on the ad framework returning
     * the failure.
     *
     * @param code the representative error code from the ad server
     */
    public void onAdLoadFailed(final int code);

    /**
     * Called if the given ad request was successful.
     */
    public void onAdLoaded(final AdHolder holder);

}
