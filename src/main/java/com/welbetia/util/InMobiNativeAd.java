package com.welbetia.util;

import android.app.Activity;
import android.view.View;

import com.zennonix.app.UiLogger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around an InMobi Native ad that retains load status and an ad load listener.
 */
public final class InMobiNativeAd implements AdHolder {

    /**
     * The corresponding InMobi native object this is a wrapper for
     */
    public InMobiNative nativeAd;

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
     * Strings for the headline of the ad
     */
    public String headline;
    /**
     * Strings for the ad description
     */
    public String description;

    /**
     * Strings for the ad landing Url
     */
    String landingUrl;

    /**
     * Strings for the ad call to action button
     */
    public String cta;

    /**
     * Strings for the ad icon
     */
    public String iconUrl;
    /**
     * These stay 0 when the server sends no icon size, and computeAspectRatio then falls back.
     */
    int iconWidth;
    int iconHeight;
    double iconAspectRatio;

    /**
     * Strings for the ad screenshot image
     */
    public String screenshotUrl;
    int screenshotWidth;
    int screenshotHeight;
    public double screenshotAspectRatio;

    /**
     * A weak reference to the activity context requesting this ad
     */
    private WeakReference<Activity> activityRef;

    /**
     * The View object for display
     */
    public View adView = null;

    /**
     * {@inheritDoc}
     * @return {@link InMobiNative}
     */
    @Override
    public Object getAd() {
        return nativeAd;
    }

    /**
     * Creates the InMobi native ad for the given placement and sets the
     * {@link InMobiNative.NativeAdListener} that reports load results. On load the
     * ad content is parsed for its texts and the icon and screenshot details.
     *
     * @param activity The context requesting this ad
     * @param placementId The numeric InMobi placement id
     */
    public InMobiNativeAd(final Activity activity, String placementId) {
        // Rejected input leaves nativeAd, placementId and activityRef null.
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

        // The activity is held weakly so this ad does not keep it alive.
        this.activityRef = new WeakReference<>(activity);
        this.placementId = placementId;
        this.nativeAd = new InMobiNative(activity, Long.valueOf(placementId), new InMobiAdListenerAdapter() {

            @Override
            public void onAdLoadSucceeded(final InMobiNative inMobiNative) {
                if (loading) {
                    if (listenerRef == null || listenerRef.get() == null) {
                        UiLogger.logDebug("InMobi Native loaded but failed to notify a listener; no listener set or user left context");
                    } else {
                        // Parsing happens only when a listener is present. Without one, the text
                        // and image fields keep their previous values.
                        String responseContent = (String) inMobiNative.getAdContent();
                        if (!StringUtils.isEmpty(responseContent)) {
                            try {
                                // Only this constructor can throw JSONException here, since the
                                // opt* getters return defaults instead. On a parse failure the
                                // fields keep their earlier values and the listener is still
                                // notified.
                                JSONObject responseJSON = new JSONObject(responseContent);

                                // optString gives "" rather than null for a missing key.
                                headline = responseJSON.optString("title");
                                description = responseJSON.optString("description");
                                landingUrl = responseJSON.optString("landingURL");
                                cta = responseJSON.optString("cta");

                                JSONObject icon = responseJSON.optJSONObject("icon");
                                if (icon != null) {
                                    iconUrl = icon.optString("url");
                                    // optInt gives 0 for a missing or non-numeric value.
                                    iconWidth = icon.optInt("width");
                                    iconHeight = icon.optInt("height");
                                    // For example, width 0 with aspectRatio 1.5 gives 1.5, and
                                    // width 0 with no aspectRatio gives 1.
                                    iconAspectRatio = computeAspectRatio(iconWidth, iconHeight, icon.optDouble("aspectRatio", 0));
                                }

                                JSONObject screenshots = responseJSON.optJSONObject("screenshots");
                                if (screenshots != null) {
                                    screenshotUrl = screenshots.optString("url");
                                    screenshotWidth = screenshots.optInt("width");
                                    screenshotHeight = screenshots.optInt("height");
                                    // The same fallback applies as for the icon; for example,
                                    // 1200x627 gives about 1.91.
                                    screenshotAspectRatio = computeAspectRatio(screenshotWidth, screenshotHeight, screenshots.optDouble("aspectRatio", 0));
                                }
                            } catch (JSONException e) {
                                UiLogger.logError(e, "InMobi Native Response parsing failed");
                            }
                        }
                        // The listener is called even when the content was empty or failed to
                        // parse.
                        listenerRef.get().onAdLoaded(InMobiNativeAd.this);
                        UiLogger.logDebug("InMobi Native successfully loaded with publisherId: %s, proceeding with Assets loading", placementId);
                    }
                }
                // loading is cleared on every success callback, with or without a listener.
                loading = false;
            }

            @Override
            public void onAdLoadFailed(final InMobiNative inMobiNative, final InMobiAdRequestStatus inMobiAdRequestStatus) {
                loading = false;
                UiLogger.logDebug("InMobi Native failed to load with error code " + inMobiAdRequestStatus.getStatusCode() + " - " + inMobiAdRequestStatus.getMessage());
                if (listenerRef == null || listenerRef.get() == null) {
                    return;
                }
                // This passes the ordinal of the SDK status-code enum, so it depends on that
                // enum's declaration order.
                listenerRef.get().onAdLoadFailed(inMobiAdRequestStatus.getStatusCode().ordinal());
            }
        });

    }

    /**
     *  {@inheritDoc}
     * @return The provided placement Id identifying the ad
     */
    @Override
    public String getPlacementId() {
        return placementId;
    }

    /**
     *  {@inheritDoc}
     * @return Boolean of the loading status of this ad; true means there is an outstanding request
     */
    @Override
    public boolean isLoading() {
        return loading;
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
                listenerRef.clear();
            }
        } else {
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * Clears InMobi Native object of its set {@link InMobiNative.NativeAdListener} and sets
     * its inner native object to null.
     */
    @Override
    public void destroy() {
        if (this.nativeAd != null) {
            // The listener is detached first so late callbacks stop reaching this wrapper.
            this.nativeAd.setNativeAdListener(null);
        }
        this.nativeAd = null;
    }

    /**
     * @return boolean representing if this ad is being shown
     */
    @Override
    public boolean isShown() {
        // This returns false while no view is attached.
        return adView == null ? false : adView.isShown();
    }

    /**
     * Computes the aspect ratio of an image. If the dimensions are valid (both greater than zero)
     * it will return the computed ratio of width to height. Otherwise this method will attempt to
     * use the provided 'prefer' aspect ratio or, failing this, simply return 1 (a square ratio).
     *
     * @param width the width of the image in pixels.
     * @param height the height of the image in pixels.
     * @param prefer the preferred aspect ratio of the image, usually provided by the server.
     * @return the ratio of width to height or 1 if height is bogus.
     */
    static double computeAspectRatio(final int width, final int height, final double prefer) {
        // Both sides must be positive. The double division keeps fractions: 320x50 gives 6.4,
        // where int division would give 6.
        if (width > 0 && height > 0) {
            return (double) width / (double) height;
        }
        // The server ratio is used only when the dimensions are missing and the ratio is positive.
        // The callers pass 0 when the key is absent.
        if (prefer > 0) {
            return prefer;
        }
        // The square fallback means callers never get 0 or a division by zero.
        return 1;
    }
}
