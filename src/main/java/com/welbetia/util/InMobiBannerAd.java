package com.welbetia.util;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.welbetia.ads.AdConfigs;
import com.google.android.gms.ads.AdSize;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.zennonix.app.UiLogger;

import java.lang.ref.WeakReference;

/**
 * A wrapper around an InMobi Banner ad that retains load status and an ad load listener.
 */
public final class InMobiBannerAd implements AdHolder {

    /**
     * The corresponding inMobiBanner object this is a wrapper for
     */
    public InMobiBanner inMobiBanner;

    /**
     * The ad placement id
     */
    public String placementId;

    /**
     * Is there an outstanding ad request for this instance
     */
    public boolean loading;


    /**
     * A weak reference to a listener to prevent garbage collection from being affected
     */
    WeakReference<AdLoadListener> listenerRef;

    /**
     * {@inheritDoc}
     * @return {@link InMobiBanner}
     */
    @Override
    public Object getAd() {
        return inMobiBanner;
    }

    /**
     * Creates the InMobi banner for the given placement and sets the
     * {@link InMobiBanner.BannerAdListener} that reports load results.
     *
     * @param activity The context requesting this ad
     * @param placementId The numeric InMobi placement id
     * @param adSizeType The size of the banner
     */
    public InMobiBannerAd(final Activity activity, String placementId, final AdConfigs.AdSizeType adSizeType) {
        // On rejected input the constructor returns early, leaving inMobiBanner and placementId
        // null, so getAd and getBanner return null.
        if (activity == null || StringUtils.isEmpty(placementId)) {
            // Invalid input arguments
            return;
        }

        // Only digits reach Long.valueOf. A digit string above Long.MAX_VALUE still throws
        // NumberFormatException.
        if (!placementId.matches("[0-9]+")) {
            // the provided id is of the wrong type
            UiLogger.logWarning("Invalid InMobi placement Id");
            return;
        }

        this.placementId = placementId;

        // Create the banner for this placement
        this.inMobiBanner = new InMobiBanner(activity, Long.valueOf(placementId));

        // Size the banner
        AdSize adSize = AdConfigs.AdSizeType.toAdSize(adSizeType);
        // Width and height are converted to pixels for this activity's display density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adSize.getWidthInPixels(activity), adSize.getHeightInPixels(activity));
        params.gravity = Gravity.CENTER_HORIZONTAL; // Center the banner horizontally
        this.inMobiBanner.setLayoutParams(params);

        // Nothing in this class sets loading to true; the caller that issues the request sets it.
        // Results are passed on only while it is true.
        this.inMobiBanner.setListener(new InMobiAdListenerAdapter() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner banner) {
                // A success that arrives while loading is false notifies no one.
                if (loading) {
                    if (listenerRef == null || listenerRef.get() == null) {
                        UiLogger.logDebug("InMobi Banner loaded but failed to notify a listener; no listener set or user left context");
                    } else {
                        listenerRef.get().onAdLoaded(InMobiBannerAd.this);
                        UiLogger.logDebug("InMobi Banner successfully loaded with publisherId: %s", placementId);
                    }
                }
                loading = false;
            }

            @Override
            public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
                loading = false;
                UiLogger.logDebug("InMobi Banner failed to load with error code " + status.getStatusCode() + " - " + status.getMessage());
                if (listenerRef == null || listenerRef.get() == null) {
                    return;
                }
                // This passes the ordinal of the SDK status-code enum, so the number depends on
                // that enum's declaration order.
                listenerRef.get().onAdLoadFailed(status.getStatusCode().ordinal());
            }
        });
    }

    /**
     * Sets, or clears, the ad load listener for this instance.
     *
     * @param listener The listener to set or null to clear the current listener.
     */
    @Override
    public final void setListener(final AdLoadListener listener) {
        if (listener == null) {
            if (listenerRef != null) {
                // The cleared reference stays in place, and its get() returns null, which the
                // callbacks treat as no listener.
                listenerRef.clear();
            }
        } else {
            // The listener is held weakly. The caller must keep its own strong reference, or
            // results may only be logged.
            listenerRef = new WeakReference<AdLoadListener>(listener);
        }
    }

    /**
     *
     * @return The contained inMobiBanner object that this is a wrapper for.
     */
    public InMobiBanner getBanner() {
        return inMobiBanner;
    }

    /**
     *
     * @return The provided placement Id identifying the ad
     */
    @Override
    public String getPlacementId() {
        return placementId;
    }

    /**
     *
     * @return Boolean of the loading status of this ad; true means there is an outstanding request
     */
    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * Clears the listener of the InMobi Banner object and sets inMobiBanner to null
     */
    @Override
    public void destroy() {
        if (this.inMobiBanner != null) {
            // The listener is detached first so a late SDK callback no longer reaches this
            // wrapper.
            this.inMobiBanner.setListener(null);
        }
        this.inMobiBanner = null;
    }

    /**
     * @return boolean representing if this ad is being shown
     */
    @Override
    public boolean isShown() {
        // This requires inMobiBanner to be set; after destroy or rejected constructor input it is
        // null.
        return this.inMobiBanner.isShown();
    }

}
