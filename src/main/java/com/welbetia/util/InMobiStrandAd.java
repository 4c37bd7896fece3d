package com.welbetia.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.UiLogger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNativeStrand;

import java.lang.ref.WeakReference;

/**
 * Wrapper around an InMobiStrand ad that retains load status and an ad load listener.
 */
public final class InMobiStrandAd implements AdHolder {
    /**
     * The corresponding InMobi strand object this is a wrapper for
     */
    public InMobiNativeStrand strand;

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
     * the View object for display
     */
    public View adView = null;

    /**
     * {@inheritDoc}
     * @return {@link InMobiNativeStrand}
     */
    @Override
    public Object getAd() {
        // This is null after destroy, or when the constructor rejected its input.
        return strand;
    }

    /**
     * Creates the InMobi strand for the given placement and sets the
     * {@link InMobiNativeStrand.NativeStrandAdListener} that reports load results.
     *
     * @param activity The context requesting this ad
     * @param placementId The numeric InMobi placement id
     */
    public InMobiStrandAd(final Activity activity, String placementId) {
        // An early return leaves strand and placementId null.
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
        this.strand = new InMobiNativeStrand(activity, Long.valueOf(placementId), new InMobiAdListenerAdapter() {

            @Override
            public void onAdLoadSucceeded(final InMobiNativeStrand inMobiNativeStrand) {
                // loading is set by the caller, and a success that arrives while it is false
                // notifies no one.
                if (loading) {
                    if (listenerRef == null || listenerRef.get() == null) {
                        UiLogger.logDebug("InMobi Strand loaded but failed to notify a listener; no listener set or user left context");
                    } else {
                        listenerRef.get().onAdLoaded(InMobiStrandAd.this);
                        UiLogger.logDebug("InMobi Strand successfully loaded with publisherId: %s", placementId);
                    }
                }
                // loading is cleared on every success callback, with or without a listener.
                loading = false;
            }

            @Override
            public void onAdLoadFailed(final InMobiNativeStrand inMobiNativeStrand, final InMobiAdRequestStatus inMobiAdRequestStatus) {
                loading = false;
                UiLogger.logDebug("InMobi Strand failed to load with error code " + inMobiAdRequestStatus.getStatusCode() + " - " + inMobiAdRequestStatus.getMessage());
                if (listenerRef == null || listenerRef.get() == null) {
                    return;
                }
                // This passes the ordinal of the SDK status-code enum.
                listenerRef.get().onAdLoadFailed(inMobiAdRequestStatus.getStatusCode().ordinal());
            }
        });
    }

    /**
     * Sets, or clears, the ad load listener for this instance.
     *
     * @param listener The listener to set or null to clear the current listener.
     */
    @Override
    public void setListener(final AdLoadListener listener) {
        if (listener == null) {
            if (listenerRef != null) {
                listenerRef.clear();
            }
        } else {
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     *  {@inheritDoc}
     * @return The provided placement Id identifying the ad
     */
    @Override
    public String getPlacementId() {
        return this.placementId;
    }

    /**
     *  {@inheritDoc}
     * @return Boolean of the loading status of this ad; true means there is an outstanding request
     */
    @Override
    public boolean isLoading() {
        return this.loading;
    }

    /**
     * Removes all views from the adView's parent, destroys the InMobi strand object
     * and sets strand to null.
     */
    @Override
    public void destroy() {
        if (this.adView != null) {
            ViewGroup parent = (ViewGroup) this.adView.getParent();
            if (parent != null) {
                // This removes every child of the parent, not only adView.
                parent.removeAllViews();
            }

        }
        if (this.strand != null) {
            // The strand is destroyed before the reference is dropped, so a second destroy call
            // skips it.
            this.strand.destroy();
        }
        this.strand = null;
    }

    /**
     * @return boolean representing if this ad is being shown
     */
    @Override
    public boolean isShown() {
        // This returns false until a caller assigns adView.
        return this.adView == null ? false : this.adView.isShown();
    }



}
