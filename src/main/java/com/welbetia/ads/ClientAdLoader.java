package com.welbetia.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.util.AdLoadListener;
import com.welbetia.util.InMobiStrandAd;
import com.welbetia.util.StringUtils;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

/**
 * Loads client ads from native ad networks and pre-loads their images.
 */
public final class ClientAdLoader {

    /**
     * List of possible states for loading ClientAd.
     */
    static final class LoadState {

        /** The loading request is completed and no content yet prepared */
        public final static int IDLE = 1;

        /** The clientAd content is available for user */
        public final static int READY = 2;

        /** The loading request of clientAd content is in progress */
        public final static int LOADING_AD = 3;

        /** The request to load clientAd image to local storage is in progress */
        public final static int LOADING_IMAGES = 4;

        /**
         * All four states in declaration order. copyValues hands out a copy, so callers cannot
         * change this shared array.
         */
        private final static int[] VALUES = {IDLE, READY, LOADING_AD,
                LOADING_IMAGES};

        /**
         * @return a clone of the internal array of possible values.
         */
        public static int[] copyValues() {
            // Each call allocates a new four-element array, so the caller may modify the result
            // freely.
            return VALUES.clone();
        }
    }

    /**
     * Milliseconds a fetch may run before isTimedOut reports it: 90 000 (90 s) unless setTimeout
     * is given a positive value.
     */
    private long requestTimeout;
    /**
     * Compared against a per-ad rank in loadFacebookCover to decide whether the cover image is
     * skipped.
     */
    final long createdAt; // creation timestamp
    /**
     * Weak, so a loader that outlives its screen does not keep that screen alive. The listeners
     * drop a result once this has cleared.
     */
    final WeakReference<Context> contextRef;
    /**
     * Weak for the same reason. Every image step reads it again, and when it has cleared the ad is
     * delivered without local images.
     */
    final WeakReference<AdImageFetcher> imageLoaderRef;
    /**
     * Prefix for every log line. The formats put it directly before the message text.
     */
    final String logTag;

    /**
     * requestStartTime is set to the current time when an image request
     * starts and back to zero on reset.
     */
    long requestStartTime;

    /**
     * Time at which the next attempt to load is permitted. Requests should be
     * blocked until this time
     */
    long nextLoadTime;

    /** The index at which we are currently with respect to backoff */
    int backoffIndex;

    /**
     * Whether this loader pre-loads the ad images before reporting the ad as
     * loaded.
     */
    boolean preloadImages;

    /**
     * Decides which model list a loaded ad is added to in handleAdLoaded. Only POST and CHAT_LIST
     * are stored.
     */
    AdRequestMediator.RequestType placement;

    // ** AdMob native ads members and callbacks definitions */
    AdCallback adMobBannerListener;

    AdLoader adMobNativeLoader;

    /**
     * Ads in the current batch still waiting for their images. Zero means the callback being
     * handled is the last one. Only then does backoff advance on failure and the loader reset.
     */
    int remainingImages;

    // ** InMobi ads members and callbacks definitions */
    AdLoadListener inMobiBannerListener;

    AdLoadListener inMobiStrandListener;

    AdLoadListener inMobiNativeListener;

    /**
     * When set, cover images are skipped and only icons or avatars are fetched.
     */
    boolean imagePreloadDisabled;

    InMobiStrandAd inMobiStrandAd;

    /** Backlink to clientAd Ad callbacks handler */
    public WeakReference<ClientAdListener> listenerRef;

    /** Backlink to clientAd Ad images loading progress */
    ImageFetchListener imageCallback;

    /** Backlink to clientAd placement id */
    String placementId;

    /** Backlink to clientAd request position info */
    int position;

    /** Backlink to clientAd type */
    String adType;

    /** Backlink to clientAd image URL */
    String imageUrl;

    /** Backlink to clientAd slot index */
    int slotIndex;

    /** Tracking flag passed back to the listener */
    boolean trackingEnabled;

    /** **** Facebook native AD members */

    /**
     * Fetched Facebook NativeAds; cleared on reset.
     */
    ArrayList<com.facebook.ads.NativeAd> facebookAds = new ArrayList<>();

    /** Current loading state, one of {@link LoadState} */
    int loadState = LoadState.IDLE;

    /** Contains all the Ads, used to know when all loads have completed */
    HashMap<String, AdItem> pendingAds = new HashMap<>(1);

    /** Ad loading bool flag */
    boolean loading;

    // **** BBM ads loading back-off members

    /** Back-off policy as a JSON table */
    String backoffTable;

    /** URL of the image that is currently being fetched */
    private String pendingUrl;

    /** The memory class of the application in MB; a network may cache media only above a minimum. */
    int applicationMemory;

    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private final Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            if (hasTimedOut()) {
                if (pendingAds.isEmpty()) {
                    // The network never answered: the request fails as timed out.
                    handleLoadError(-1, null, ImageFetchListener.FetchError.TIMEOUT, null, null);
                } else {
                    handleTimeout();
                }
            }
        }
    };

    /**
     * Resets the back-off state.
     */
    final void resetBackoff() {
        // Zero lets the next load start right away.
        nextLoadTime = 0;
        backoffIndex = 0;
    }

    /**
     * Starts idle with backoff cleared. backoffPolicy is the JSON table read by
     * computeBackoffMillis.
     */
    public ClientAdLoader(Context context, AdImageFetcher imageLoader,
            String backoffPolicy, AdRequestMediator.RequestType type,
            long createdTimestamp, boolean preloadImages) {

        contextRef = new WeakReference(context);
        loading = false;
        resetBackoff();
        backoffTable = backoffPolicy;
        createdAt = createdTimestamp;
        imageLoaderRef = new WeakReference<AdImageFetcher>(imageLoader);
        this.preloadImages = preloadImages;
        placement = type;
        // Default of 90 s, kept in milliseconds.
        requestTimeout = 90 * 1000;
        logTag = "ClientAdLoader: ";
        ActivityManager activityManager = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        applicationMemory = activityManager == null ? 0 : activityManager.getMemoryClass();
    }

    public final void setTimeout(final int seconds) {
        // Zero or negative values keep the current timeout.
        if (seconds > 0) {
            requestTimeout = seconds * 1000;
        }
    }

    /**
     * Loads the avatar image, then reports the ad as loaded.
     */
    final void loadAvatar(final String avatarUrl, final String backgroundUrl,
            final String impressionId) {
        // Marks image loading, so a failure from here is reported with the image flag set.
        loadState = LoadState.LOADING_IMAGES;
        final AdImageFetcher imageLoader = imageLoaderRef.get();

        // Without an image loader the ad is still delivered, just without a local avatar.
        if (imageLoader == null) {
            handleAdLoaded(impressionId, backgroundUrl, null);
        } else {
            // No avatar URL is not an error. The ad is delivered with whatever background path the
            // caller passed in.
            if (TextUtils.isEmpty(avatarUrl)) {
                handleAdLoaded(impressionId, backgroundUrl, null);
            } else {
                // InMobi stream ad, loading InMobi avatar
                imageCallback = new ImageFetchListener() {
                    @Override
                    public void onImageLoaded(String localAvatarUrl) {
                        AppLogger
                                .logDebug(
                                        "%sSuccessfully loaded AInMobi Avatar to %s",
                                        logTag, localAvatarUrl);
                        handleAdLoaded(impressionId, backgroundUrl,
                                localAvatarUrl);
                    }

                    @Override
                    public void onImageError(String imageUrl,
                            FetchError errorStatus, int responseCode) {
                        AppLogger.logDebug(
                                "%sFailed to loaded AdMob icon %s, error type %s",
                                logTag, imageUrl, errorStatus.toString());
                        handleLoadError(responseCode, null, errorStatus,
                                imageUrl, impressionId);
                    }
                };

                loadImage(imageLoader, avatarUrl, imageCallback);
            }
        }
    }

    /**
     * Loads the AdMob cover image from the given list
     * 
     * @param images
     *            The list of native ad images
     * @param localAvatarUrl
     *            The URI of the avatar image, loaded after the cover
     * @param impressionId
     *            The unique impression ID to associate with this clientAd
     *            content
     */
    final void loadNativeCover(final List<NativeAd.Image> images,
            final Uri localAvatarUrl, final String impressionId) {

        // Every missing-cover case below still goes on to the icon, with a null background path.
        if (imagePreloadDisabled) {
            AppLogger
                    .logDebug("%sThe NativeAd image cover pre-loading is disabled.",
                            logTag);
            loadAdmobIcon(localAvatarUrl, null, impressionId);
        } else {
            // Only the first image is used as the cover. A null first entry counts as no cover.
            if (images == null || images.isEmpty() || images.get(0) == null) {
                AppLogger.logWarning("%sThe NativeAd Image cover is missing",
                        logTag);
                loadAdmobIcon(localAvatarUrl, null, impressionId);
            } else {
                final Uri backgroundUri = images.get(0).getUri();

                if (backgroundUri == null
                        || StringUtils.isEmpty(backgroundUri.toString())) {
                    AppLogger.logWarning("%sThe image URI is missing", logTag);
                    loadAdmobIcon(localAvatarUrl, null, impressionId);
                } else {

                    final AdImageFetcher imageLoader = imageLoaderRef.get();
                    // The weak reference may have cleared since the caller checked it. The ad is
                    // then delivered with neither image.
                    if (imageLoader == null) {
                        AppLogger
                                .logDebug("%sThe user left context or no ad image worker set. Not going to load images",
                                        logTag);
                        handleAdLoaded(impressionId, null, null);
                    } else {
                        imageCallback = new ImageFetchListener() {
                            @Override
                            public void onImageLoaded(
                                    String localBackgroundUrl) {
                                AppLogger.logDebug(
                                        "%sSuccessfully loaded AdMob image to %s",
                                        logTag, localBackgroundUrl);
                                // Cover saved. The icon is fetched next, carrying the cover path
                                // so both paths reach handleAdLoaded together.
                                loadAdmobIcon(localAvatarUrl, localBackgroundUrl,
                                        impressionId);
                            }

                            @Override
                            public void onImageError(String imageUrl,
                                    FetchError errorStatus, int responseCode) {
                                AppLogger.logDebug(
                                        "%sFailed to load AdMob image %s; error type %s",
                                        logTag, imageUrl, errorStatus
                                                .toString());
                                // A cover failure ends this ad. The icon is not attempted.
                                handleLoadError(responseCode, null, errorStatus,
                                        imageUrl, impressionId);
                            }
                        };

                        loadImage(imageLoader, backgroundUri.toString(),
                                imageCallback);
                    }
                }
            }
        }
    }

    /**
     * Loads the Ad icon from the given URI.
     * The local URL of the cover image associated with the ad is passed into
     * the load callback.
     */
    final void loadAdmobIcon(final Uri localAvatarUrl,
            final String localBackgroundUrl, final String impressionId) {
        loadState = LoadState.LOADING_IMAGES;

        final AdImageFetcher imageLoader = imageLoaderRef.get();
        if (imageLoader == null) {
            handleAdLoaded(impressionId, localBackgroundUrl, null);
        } else {
            // An absent or empty icon URI is not an error. The ad is delivered with only the
            // cover.
            if (localAvatarUrl == null
                    || StringUtils.isEmpty(localAvatarUrl.toString())) {
                AppLogger.logInfo("%sThe avatar URI is missing", logTag);
                handleAdLoaded(impressionId, localBackgroundUrl, null);
            } else {
                imageCallback = new ImageFetchListener() {
                    @Override
                    public void onImageLoaded(String imageUrl) {
                        AppLogger.logDebug(
                                "%sSuccessfully loaded AdMob icon to %s",
                                logTag, imageUrl);
                        handleAdLoaded(impressionId, localBackgroundUrl,
                                imageUrl);
                    }

                    @Override
                    public void onImageError(String imageUrl,
                            FetchError errorStatus, int responseCode) {
                        AppLogger.logDebug(
                                "%sFailed to loaded AdMob icon %s, error type %s",
                                logTag, imageUrl, errorStatus.toString());

                        // The ad is reported as failed, so the cover already saved for it would
                        // stay unused on disk. It is removed before the error is reported.
                        if (!StringUtils.isEmpty(localBackgroundUrl)) {
                            File toDeleteFile = new File(localBackgroundUrl);
                            if (toDeleteFile.exists()) {
                                if (toDeleteFile.delete()) {
                                    AppLogger.logDebug(
                                            "%sSuccessfully deleted image %s",
                                            logTag, localBackgroundUrl);
                                } else {
                                    AppLogger.logWarning(
                                            "%sFailed to delete image %s",
                                            logTag, localBackgroundUrl);
                                }
                            }
                        }

                        handleLoadError(responseCode, null, errorStatus,
                                imageUrl, impressionId);
                    }
                };

                loadImage(imageLoader, localAvatarUrl.toString(), imageCallback);
            }
        }
    }

    /**
     * Continues image loading for the ads left in pendingAds after one has finished.
     * remainingImages starts at the batch size and counts down as keys are visited, so it is 0
     * while the last key is handled.
     */
    private void loadPendingImages() {
        remainingImages = pendingAds.size();

        for (String key : new ArrayList<>(pendingAds.keySet())) {
            AdItem item = pendingAds.get(key);
            if (item == null) {
                continue;
            }
            // one fewer ad left to process
            remainingImages--;
            // Only Facebook ads defer their images to this pass. Other types finish inside their
            // own listeners.
            switch (item.adType) {
                // only Facebook ads load their images from here
                case ADMOB_NATIVE_APP_INSTALL:
                case ADMOB_NATIVE_CONTENT:
                case ADMOB_BANNER:
                case INMOBI_BANNER_AD:
                case INMOBI_NATIVE_STRAND:
                    break;
                case FACEBOOK_NATIVE_AD:
                    final FacebookNativeAd facebookAd = (FacebookNativeAd) item;
                    // The stored promoted flag and rank feed the cover skip rule in
                    // loadFacebookCover. The item key serves as the impression id.
                    loadFacebookCover((com.facebook.ads.NativeAd) item.payload,
                            facebookAd.promoted, facebookAd.rank, facebookAd.key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pre-loads the cover image of a Facebook NativeAd.
     * 
     * @param ad
     *            The Facebook native ad
     * @param impressionId
     *            The unique impression ID to associate with this clientAd
     *            content
     */
    final void loadFacebookCover(final com.facebook.ads.NativeAd ad,
            final boolean mediaViewEnabled, final int mediaViewEnabledRank,
            final String impressionId) {

        AppLogger.logDebug("%sLoad facebook NativeAd images", logTag);

        // Set the loading state
        loadState = LoadState.LOADING_AD;

        // Reported with code -1 and no impression id, so the stale-callback check in
        // handleLoadError does not drop it.
        if (ad == null) {
            AppLogger.logError("%sFacebook NativeAd should not be null", logTag);
            this.handleFailure(-1, null);
        } else {

            // Skip order: without preloading or an image loader no images load at all. With cover
            // preload disabled, or MediaView applying, only the icon loads.
            if (!preloadImages) {
                AppLogger
                        .logDebug(
                                "%sPreload images is not enabled. Not going to pre-load clientAd images",
                                logTag);
                handleAdLoaded(impressionId, null, null);
            } else {
                AdImageFetcher imageLoader = imageLoaderRef.get();
                if (imageLoader == null) {
                    AppLogger
                            .logDebug(
                                    "%sLoad facebook NativeAd images, the image loader not set "
                                            + "or user left context.Skip loading client ad images.",
                                    logTag);
                    handleAdLoaded(impressionId, null, null);
                } else {
                    if (imagePreloadDisabled) {
                        AppLogger
                                .logDebug("%sFacebook MediaView preload "
                                        + "cover image is disabled, skip loading the cover image.",
                                        logTag);
                        loadFacebookIcon(ad, null, impressionId);
                    } else {
                        // With MediaView on, an ad whose createdAt is at or above the rank skips
                        // the cover. For example, with rank 5, createdAt 7 skips it and createdAt
                        // 3 loads it.
                        if (mediaViewEnabled
                                && (createdAt >= mediaViewEnabledRank)) {
                            AppLogger
                                    .logDebug("%sFacebook MediaView is enabled, skip loading the cover image.",
                                            logTag);
                            loadFacebookIcon(ad, null, impressionId);
                        } else {
                            com.facebook.ads.NativeAd.Image cover = ad.getAdCoverImage();
                            // A cover without a URL falls back to icon only, not to an error.
                            if (cover == null
                                    || StringUtils.isEmpty(cover.getUrl())) {
                                AppLogger
                                        .logWarning("%sLoad facebook NativeAd images, the cover image is missing",
                                                logTag);
                                loadFacebookIcon(ad, null, impressionId);
                            } else {
                                AppLogger
                                        .logDebug("%sPre-load facebook NativeAd cover image",
                                                logTag);
                                loadState = LoadState.LOADING_IMAGES;
                                imageCallback = new ImageFetchListener() {
                                    @Override
                                    public void onImageLoaded(String imageUrl) {
                                        AppLogger
                                                .logDebug("%sSuccessfully loaded Facebook NativeAd cover image to %s",
                                                        logTag, imageUrl);
                                        // Cover saved. The icon comes next and carries the cover
                                        // path along.
                                        loadFacebookIcon(ad, imageUrl,
                                                impressionId);
                                    }

                                    @Override
                                    public void onImageError(String imageUrl,
                                            FetchError errorStatus,
                                            int responseCode) {
                                        AppLogger
                                                .logDebug("%sFailed to load Facebook NativeAd cover image with %s, error type %s, responseCode=%d",
                                                        logTag, imageUrl,
                                                        errorStatus.toString(),
                                                        responseCode);
                                        // A cover failure ends this ad without trying the icon.
                                        handleLoadError(responseCode, null,
                                                errorStatus, imageUrl,
                                                impressionId);
                                    }
                                };

                                loadImage(imageLoader, cover.getUrl(), imageCallback);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the icon of a Facebook NativeAd.
     * 
     * @param ad
     *            The Facebook native ad
     * @param backgroundUrl
     *            The local URL of the cover image associated with the ad; will
     *            be passed into the load callback.
     * @param impressionId
     *            The unique impression ID to associate with this clientAd
     *            content
     */
    final void loadFacebookIcon(final com.facebook.ads.NativeAd ad,
            final String backgroundUrl, final String impressionId) {

        AppLogger.logDebug("%sPre-fetch facebook NativeAd icon", logTag);
        // Set the loading state
        loadState = LoadState.LOADING_IMAGES;

        AdImageFetcher imageLoader = imageLoaderRef.get();
        if (imageLoader == null) {
            AppLogger
                    .logDebug("%sLoad facebook icon image, the image loader not set or user left context",
                            logTag);
            handleAdLoaded(impressionId, backgroundUrl, null);
        } else {
            // A missing icon is not an error. The ad is delivered with the cover path alone.
            com.facebook.ads.NativeAd.Image icon = ad.getAdIcon();
            if (icon == null || StringUtils.isEmpty(icon.getUrl())) {
                AppLogger.logInfo("%sThe facebook icon is missing", logTag);
                handleAdLoaded(impressionId, backgroundUrl, null);
            } else {
                imageCallback = new ImageFetchListener() {
                    @Override
                    public void onImageLoaded(String imageUrl) {
                        AppLogger
                                .logDebug("%sSuccessfully loaded Facebook NativeAd icon to %s",
                                        logTag, imageUrl);
                        handleAdLoaded(impressionId, backgroundUrl, imageUrl);
                    }

                    @Override
                    public void onImageError(String imageUrl,
                            FetchError errorStatus, int responseCode) {
                        AppLogger
                                .logDebug("%sFailed to load Facebook NativeAd icon with %s, error type %s",
                                        logTag, imageUrl, errorStatus
                                                .toString());

                        // As in loadAdmobIcon, the saved cover is removed before the failure is
                        // reported.
                        if (!StringUtils.isEmpty(backgroundUrl)) {
                            File toDeleteFile = new File(backgroundUrl);
                            if (toDeleteFile.exists()) {
                                if (toDeleteFile.delete()) {
                                    AppLogger.logDebug(
                                            "%sSuccessfully deleted image %s",
                                            logTag, backgroundUrl);
                                } else {
                                    AppLogger.logWarning(
                                            "%sFailed to delete image %s",
                                            logTag, backgroundUrl);
                                }
                            }
                        }

                        handleLoadError(responseCode, null, errorStatus,
                                imageUrl, impressionId);
                    }
                };

                loadImage(imageLoader, icon.getUrl(), imageCallback);
                requestStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Checks whether too much time has elapsed since a request was sent and no
     * response has been received yet. If so, sets the timeout timer for the
     * next attempt.
     * 
     * @return true if timed out false if not
     */
    final boolean hasTimedOut() {
        final long now = System.currentTimeMillis();

        // Only an in-flight request with a recorded start time can time out. requestStartTime is 0
        // after reset.
        if (loading) { // if loading and start request time update
            if ((requestStartTime != 0)
                    && (now > requestStartTime + requestTimeout)) {
                AppLogger
                        .logWarning(
                                "%s TimeOut. A ClientAd request with publisherId %s is in progress since %d sec",
                                logTag, "",
                                (now - requestStartTime) / 1000);

                // Ready to trigger a new request; reset clientAd
                if (nextLoadTime <= now) {
                    nextLoadTime = System.currentTimeMillis()
                            + nextBackoffMillis();
                    backoffIndex++;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Reports a timeout error for the pending ads that are still loading and
     * drops them.
     */
    final void handleTimeout() {
        // Nothing pending means nothing to report.
        if (pendingAds.size() == 0) {
            return;
        }
        for (String key : new ArrayList<>(pendingAds.keySet())) {
            // Only a loader still fetching content or images reports a timeout. An IDLE or READY
            // loader keeps its entries.
            switch (loadState) {
                // The timeout names the URL last passed to loadImage and the key being visited.
                case LoadState.LOADING_AD:
                case LoadState.LOADING_IMAGES:
                    // trigger the time error
                    handleLoadError(-1, null,
                            ImageFetchListener.FetchError.TIMEOUT, pendingUrl, key);
                    // remove all
                    pendingAds.clear();
                    break;
                default:
            }
        }
    }

    /**
     * Checks the request again once its timeout has passed; a request still unanswered then is
     * reported as timed out.
     */
    final void startTimeoutMonitor() {
        timeoutHandler.removeCallbacks(timeoutCheck);
        timeoutHandler.postDelayed(timeoutCheck, requestTimeout + 1);
    }

    /**
     * Starts a fetch and records its URL and start time. The URL is used by timeoutPending and the
     * time by isTimedOut.
     */
    final void loadImage(final AdImageFetcher loader, final String imageUrl,
            final ImageFetchListener fetcherCallback) {
        if (loader == null) {
            AppLogger.logError("%sUnexpected image loader set to null", logTag);
        } else {
            // Recorded before the fetch starts, so a timeout can name the URL.
            pendingUrl = imageUrl;
            loader.fetchImage(imageUrl, fetcherCallback);
            requestStartTime = System.currentTimeMillis();
        }
    }

    /**
     * For failures before any ad exists: no impression id, an UNKNOWN fetch error and no image
     * path.
     */
    final void handleFailure(int errorCode, final String errorMessage) {
        handleLoadError(errorCode, errorMessage,
                ImageFetchListener.FetchError.UNKNOWN, null, null);
    }

    /**
     * Common error path. A non-null impressionId that is absent from pendingAds is a late callback
     * for a cancelled or timed-out ad and is dropped. Otherwise backoff advances on the last ad of
     * the batch, the listener is told, and loading either continues with the remaining ads or the
     * loader resets.
     */
    final void handleLoadError(final int errorCode,
            final String errorMessage,
            final ImageFetchListener.FetchError fetchError,
            final String imagePath, final String impressionId) {
        // impressionId is null for any network failures.
        if (impressionId != null && pendingAds.get(impressionId) == null) {
            AppLogger
                    .logDebug("%sClientAd loading canceled or timeout. Ignore handle clientAd error with impressionId %s.",
                            logTag, StringUtils.nullSafe(impressionId));
        } else {
            // Backoff grows once per batch, not once per failed ad.
            if (remainingImages == 0) {
                // Example: with table [[30,60]] and index 0, the wait is 30 to 60 s, and the index
                // then becomes 1.
                final long backoffMillis = nextBackoffMillis();
                nextLoadTime = System.currentTimeMillis() + backoffMillis;
                backoffIndex++;

                AppLogger.logWarning(
                        "%sClientAd with publisherId: %s failed to load with "
                                + "errorCode: %d; next time allowed to load is in %d s; backoffIndex=%d ",
                        logTag, "", errorCode, backoffMillis / 1000,
                        backoffIndex);
            }

            if (listenerRef == null || listenerRef.get() == null) {
                // do nothing.
            } else {
                // LOADING_AD means the ad content failed. LOADING_IMAGES means the ad arrived but
                // an image failed, marked by the true argument. Any other state is a failed
                // request.
                switch (loadState) {
                    case LoadState.LOADING_AD:
                        listenerRef.get().reportImageLoadFailure(placementId, imageUrl,
                                position, impressionId, fetchError, errorCode, errorMessage,
                                imagePath, false, slotIndex, trackingEnabled);
                        break;

                    case LoadState.LOADING_IMAGES:
                        listenerRef.get().reportImageLoadFailure(placementId, imageUrl,
                                position, impressionId, fetchError, errorCode, errorMessage,
                                imagePath, true, slotIndex, trackingEnabled);
                        break;

                    default:
                        listenerRef.get().reportLoadFailure(placementId, imageUrl,
                                position, errorCode, errorMessage, slotIndex, trackingEnabled);
                        break;
                }
            }

            if (remainingImages > 0) {
                AppLogger
                        .logDebug("%sContinue with loading images of the next fetched clientAd. "
                                + "Remaining ads to complete image loading are %d",
                                logTag, remainingImages);
                // Only this ad is dropped. The rest of the batch keeps loading.
                pendingAds.remove(impressionId);
                loadPendingImages();
            } else {
                reset();
            }
        }
    }

    /**
     * Delivers a pending ad. It stores the local image paths, adds the ad to the model list for
     * the placement, clears backoff, notifies the listener, then continues the batch or resets.
     * Unknown ids are late callbacks and are dropped.
     */
    final void handleAdLoaded(String impressionId,
            final String localBackgroundUrl, final String localAvatarUrl) {

        AdItem item = pendingAds.get(impressionId);

        if (item == null) {
            AppLogger
                    .logDebug("%sThe loading of clientAd was canceled or timeout. Ignore handle clientAd loaded with impressionId %s",
                            logTag, impressionId);
        } else {
            // update the AvatarUrl
            item.localAvatarUrl = localAvatarUrl;

            // Either path may be null when preloading was skipped or the image was missing.
            item.localBackgroundUrl = localBackgroundUrl;

            switch (placement) {
                case POST:
                case CHAT_LIST:
                    AdsModel bbmAds = Alaska.getDataModel();
                    if (item != null) {
                        if (placement == AdRequestMediator.RequestType.POST) {
                            bbmAds.clientAds.add(item);
                        } else {
                            bbmAds.chatListClientAds.add(item);
                        }
                    }
                    break;
                default:
                    AppLogger
                            .logWarning("Unsupported type. The client ad will not be stored");
            }

            // A success ends the backoff sequence, so the next failure starts again at table index
            // 0.
            backoffIndex = 0;
            nextLoadTime = 0L;

            if (listenerRef == null || listenerRef.get() == null) {
                // do nothing.
            } else {
                listenerRef.get().onAdLoaded(placementId, imageUrl,
                        position, impressionId);
            }

            // Same continuation rule as handleLoadError. Other ads in the batch still need their
            // images.
            if (remainingImages > 0) {
                AppLogger
                        .logDebug("%sContinue loading images for the fetched ads. "
                                + "Remaining ads to complete loading are %d",
                                logTag, remainingImages);
                pendingAds.remove(impressionId);
                loadPendingImages();
            } else {
                reset();
            }
        }
    }

    // all images loaded, or the callback failed.
    private void reset() {
        // Backoff fields, placementId, adType and listenerRef are left as they are, so backoff
        // carries over to the next request.
        pendingAds.clear();
        imageCallback = null;
        requestStartTime = 0;
        facebookAds.clear();
        loading = false;
        loadState = LoadState.IDLE;
        imageUrl = null;
        position = 0;
        slotIndex = 0;
        remainingImages = 0;
        trackingEnabled = false;
    }

    /**
     * Marks content as available and tells the listener. pendingAds and the loading flag are left
     * untouched.
     */
    final void notifyReady() {
        loadState = LoadState.READY;

        if (listenerRef == null || listenerRef.get() == null) {
            // do nothing.
        } else {
            listenerRef.get().trackRequest(placementId, imageUrl,
                    position, trackingEnabled);
        }
    }

    /**
     * Calculates and returns the next backoff time in milliseconds.
     *
     * @return The next backoff time in milliseconds.
     */
    private long nextBackoffMillis() {
        // Reads the row for the current backoffIndex. Callers increment the index afterwards.
        return computeBackoffMillis(backoffTable, backoffIndex);
    }

    /**
     * Computes the backoff time in milliseconds for the given table index.
     *
     * @param table
     *            The JSON-formatted backoff table to process.
     * @param index
     *            The index value to get the backoff millis for.
     * @return The backoff time in milliseconds for the given index.
     */
    private long computeBackoffMillis(String table, int index) {
        // Default to one every 10 minutes.
        int backoffMillis = 10 * 60;
        // The table is an array of [min, max] rows in seconds, for example [[30,60],[300,600]]. A
        // parse error, an empty table, a row that is not two ints, a negative value or max below
        // min all fall back to 600 s.
        try {
            JSONArray array = new JSONArray(table);
            if (array.length() > 0) {
                // Indexes past the end reuse the last row, so the wait levels off. With two rows,
                // index 5 reads row 1.
                index = Math.min(index, array.length() - 1);
                JSONArray boundaries = array.getJSONArray(index);
                if (boundaries.length() == 2) {
                    int min = boundaries.getInt(0);
                    int max = boundaries.getInt(1);
                    if (max < min || max < 0 || min < 0) {
                        AppLogger
                                .logError(
                                        "%sError in values of clientAd backoff table. Using default [%d, %d]",
                                        logTag, max, min);
                    } else {
                        // Uniform over min..max inclusive. For example, [30,60] picks one of 31
                        // values from 30 to 60, and min equal to max gives exactly that value.
                        backoffMillis = (new Random().nextInt(max - min + 1))
                                + min;
                    }
                } else {
                    AppLogger
                            .logError("%sError in array size of clientAd backoff table. Using default",
                                    logTag);
                }
            } else {
                AppLogger.logError(
                        "%sError in array size of clientAd backoff table. Using default",
                        logTag);
            }
        } catch (Exception e) {
            AppLogger.logError(
                    "%sError parsing clientAd backoff table. Using default",
                    logTag);
        }

        AppLogger
                .logDebug("%sSetting next minimum time allowed to load a clientAd "
                        + "is %d seconds, using backoff table index %d",
                        logTag, backoffMillis, index);
        // Table values and the default are in seconds and are scaled to milliseconds here. The
        // default gives 600 000 ms.
        return backoffMillis * 1000L;
    }
}
