package com.welbetia.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.ads.AdRequestBuilder.BaseEvent;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd.AdAction;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd.AdContext;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackClientAd.TrackClientAdAction;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackClientAdResponse;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackClientAdResponse.TrackClientAdResponseErrorType;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackClientAdResponse.TrackClientAdResponseResult;
import com.welbetia.nativeservice.ApiException;
import com.welbetia.util.AdPool;
import com.welbetia.util.AdWebView;
import com.welbetia.util.AdWebViewPool;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.StringUtils;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad configuration helpers shared by the ad loaders and the screens that show ads: what kind of
 * ad an ad is, where it sits in a list, its tracking data, and the requests and tracking events
 * the ads service is sent (through the ads model).
 */
public final class AdConfigs {

    private AdConfigs() {
    }

    /** Where an action on an ad happened, as the screens that open ads name it. */
    public static final AdContext defaultSource = AdContext.Interstitial;
    public static final AdContext FEED_SOURCE = AdContext.Banner;
    public static final AdContext joinSource = AdContext.Banner;
    public static final AdContext adPlacement = AdContext.Banner;
    public static final AdContext DEFAULT_ORIGIN = AdContext.Banner;
    public static final AdContext defaultConfig = AdContext.Banner;

    /** How an ad is shown and what opening it does. */
    public enum AdDisplayType {
        /** A display ad in the lists, with an interstitial; opening it browses to its page. */
        DisplayPost,
        /** A display ad among the invites, with an interstitial. */
        DisplayInvite,
        /** A channel's post: opening it opens (or joins) the channel. */
        SponsoredPost,
        /** A channel's invite. */
        SponsoredInvite,
        /** A display ad without an interstitial: opening it browses to its page at once. */
        DisplayNoInterstitialAd
    }

    // ---- What an ad is

    /** Whether the ad has an interstitial screen (its payload names an interstitial image). */
    public static boolean hasInterstitial(SponsoredAd ad) {
        return ad != null && !StringUtils.isEmpty(ad.payload.optString("interstitialImage"));
    }

    public static AdDisplayType resolveDisplayType(SponsoredAd.AdPlacement placement,
            SponsoredAd.SponsoredAdSubtype subtype, boolean hasInterstitial) {
        if (subtype == SponsoredAd.SponsoredAdSubtype.Channel) {
            return placement == SponsoredAd.AdPlacement.Invite ? AdDisplayType.SponsoredInvite : AdDisplayType.SponsoredPost;
        }
        if (!hasInterstitial) {
            return AdDisplayType.DisplayNoInterstitialAd;
        }
        return placement == SponsoredAd.AdPlacement.Invite ? AdDisplayType.DisplayInvite : AdDisplayType.DisplayPost;
    }

    public static AdDisplayType getDisplayType(SponsoredAd ad) {
        return resolveDisplayType(ad.placement, ad.subtype, hasInterstitial(ad));
    }

    /** Whether the ad is a video ad (its type says "video"). */
    public static boolean isVideoAd(SponsoredAd ad) {
        return ad != null && "video".equalsIgnoreCase(ad.mediaType);
    }

    /** The ad's call to action, or the plain "open" label when it has none. */
    public static String getCallToAction(SponsoredAd ad, Context context) {
        final String callToAction = ad.payload.optString("callToAction");
        if (StringUtils.isEmpty(callToAction) || "NO_BUTTON".equals(callToAction)) {
            return context.getResources().getString(R.string.open);
        }
        return callToAction;
    }

    /** The name of what opening the ad does, or "" for an ad that opens nothing. */
    public static String getActionName(SponsoredAd ad, Context context) {
        if (ad == null || (ad.subtype == SponsoredAd.SponsoredAdSubtype.Display && StringUtils.isEmpty(ad.clickUrl))) {
            return "";
        }
        return getCallToAction(ad, context);
    }

    // ---- Where an ad sits

    /**
     * The ad's slot in its list (1 is the first); 0 while it has none. A missing or non-numeric
     * "orderingIndex" gives 0.
     */
    public static long getOrderingIndex(SponsoredAd ad) {
        try {
            return Long.parseLong(ad.metadata.optString("orderingIndex", "0"));
        } catch (NumberFormatException e) {
            AppLogger.logError(e, "AdConfigs: Failed to get orderingIndex of adId=" + ad.adId);
            return 0;
        }
    }

    /** The first ad that has no slot yet, is not hidden and has not expired; null if none. */
    public static SponsoredAd getFirstAd(List<SponsoredAd> ads) {
        final long now = System.currentTimeMillis() / 1000L;
        for (SponsoredAd ad : ads) {
            if (getOrderingIndex(ad) <= 0 && !ad.hidden && (ad.expiresAt == 0 || ad.expiresAt >= now)) {
                return ad;
            }
        }
        return null;
    }

    /** The rendered ads whose slot is past maxRenderedCount. */
    public static List<SponsoredAd> filterServerAds(List<SponsoredAd> ads, int maxRenderedCount) {
        final List<SponsoredAd> result = new ArrayList<SponsoredAd>();
        for (SponsoredAd ad : ads) {
            if (ad.rendered && getOrderingIndex(ad) > maxRenderedCount) {
                result.add(ad);
            }
        }
        return result;
    }

    /** The viewed client ads whose slot (kept in expiresAt once placed) is past maxRenderedCount. */
    public static List<AdItem> filterClientAds(List<AdItem> ads, int maxRenderedCount) {
        final List<AdItem> result = new ArrayList<AdItem>();
        for (AdItem ad : ads) {
            if (ad.viewed && ad.expiresAt > maxRenderedCount) {
                result.add(ad);
            }
        }
        return result;
    }

    // ---- Ads of the posts feed

    /** The first ad not rendered yet (nor hidden nor expired); null if none. */
    public static SponsoredAd findUnrenderedAd(List<SponsoredAd> ads) {
        final long now = System.currentTimeMillis() / 1000L;
        for (SponsoredAd ad : ads) {
            if (!ad.rendered && !ad.hidden && (ad.expiresAt == 0 || ad.expiresAt >= now)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * The ads that can go into the feed now: not rendered, hidden, expired nor placed yet, and,
     * for an HTML ad, with a web view of the pool that holds it or is free.
     */
    public static List<SponsoredAd> getInsertableAds(List<SponsoredAd> ads, AdWebViewPool pool) {
        final long now = System.currentTimeMillis() / 1000L;
        final List<SponsoredAd> result = new ArrayList<SponsoredAd>();
        for (SponsoredAd ad : ads) {
            if (ad.rendered || ad.hidden || (ad.expiresAt != 0 && ad.expiresAt < now) || getOrderingIndex(ad) > 0) {
                continue;
            }
            if (StringUtils.isEmpty(ad.content.optString("html", "")) || canShow(pool, ad)) {
                result.add(ad);
            }
        }
        return result;
    }

    private static boolean canShow(AdWebViewPool pool, SponsoredAd ad) {
        if (pool == null) {
            return false;
        }
        for (AdWebView view : pool.webViews) {
            if (!view.inUse || view.adId.equals(ad.adId)) {
                return true;
            }
        }
        return false;
    }

    /** The first ad that can go into the feed now; null if none. */
    public static SponsoredAd findAdToInsert(List<SponsoredAd> ads, AdWebViewPool pool) {
        final List<SponsoredAd> insertable = getInsertableAds(ads, pool);
        return insertable.isEmpty() ? null : insertable.get(0);
    }

    // ---- Tracking data of an ad: "tracking" maps an action's name to its script, replacements,
    // tracking address, viewability pixel percentage, duration and count.

    private static JSONObject tracking(SponsoredAd ad, AdAction action) {
        final JSONObject tracking = ad.payload.optJSONObject("tracking");
        final JSONObject forAction = tracking == null ? null : tracking.optJSONObject(action.toString());
        return forAction == null ? new JSONObject() : forAction;
    }

    public static String getJs(SponsoredAd ad, AdAction action) {
        return tracking(ad, action).optString("js", "");
    }

    /** The placeholders to replace in the action's script, or null when there are none. */
    public static JSONArray getReplacements(SponsoredAd ad, AdAction action) {
        return tracking(ad, action).optJSONArray("replacements");
    }

    public static String getTrackingUrl(SponsoredAd ad, AdAction action) {
        return tracking(ad, action).optString("url", "");
    }

    /** How much of the ad (percent of its pixels) must show for the action to count; 50 by default. */
    public static int getViewPixelPercentage(SponsoredAd ad, AdAction action) {
        return tracking(ad, action).optInt("pixelPercentage", 50);
    }

    /** How many times the action has been counted for the ad. */
    public static int getCount(SponsoredAd ad, AdAction action) {
        return tracking(ad, action).optInt("count", 0);
    }

    /** How long (ms) the ad must be seen for the action to count; defaultValue when the ad says nothing. */
    public static int getThreshold(SponsoredAd ad, AdAction action, int defaultValue) {
        return tracking(ad, action).optInt("durationMs", defaultValue);
    }

    // ---- Requests to the ads service

    /** The ads model requests and tracking events go through; the ads model sets itself here when made. */
    static AdRequestBuilder service;

    /** Whether the feed's post ads are paused (the ads model sets it: its setPaused). */
    static volatile boolean postAdsPaused;

    private static void send(BaseEvent event) {
        if (service == null) {
            AppLogger.logWarning("AdConfigs: no ads model yet, dropping %s", event.request.type);
            return;
        }
        service.loadAd(event);
    }

    private static void putParam(BaseEvent event, String key, Object value) {
        try {
            event.putParam(key, value);
        } catch (ApiException e) {
            AppLogger.logError(e, "AdConfigs: failed to add " + key + " to " + event.request.type);
        }
    }

    /** Tells the service an ad opportunity is over: filled or given up. */
    public static void ackOpportunity(String opportunityId) {
        if (StringUtils.isEmpty(opportunityId)) {
            return;
        }
        send(new TrackingEvents.TrackAdOpportunityComplete(opportunityId));
    }

    /** Takes the ads out of the service's ad list. */
    public static void deleteAds(List<String> adIds) {
        if (adIds == null || adIds.isEmpty()) {
            return;
        }
        final List<JSONObject> elements = new ArrayList<JSONObject>();
        for (String adId : adIds) {
            try {
                elements.add(new JSONObject().put("id", adId));
            } catch (JSONException e) {
                AppLogger.logError(e, "AdConfigs: failed to remove adId=" + adId);
            }
        }
        send(TrackingEvents.newRequestListRemove(elements, "ad"));
    }

    public static void removeServerAd(String adId) {
        deleteAds(Collections.singletonList(adId));
    }

    /** The ad has been acted on (its channel or page opened): it leaves the list. */
    public static void acknowledgeAd(String adId) {
        if (!StringUtils.isEmpty(adId)) {
            removeServerAd(adId);
        }
    }

    public static void recordAdAction(AdAction action, AdContext context, String adId) {
        send(TrackingEvents.newTrackAd(action, context, adId));
    }

    public static void recordTypedAdAction(AdAction action, AdContext context, String adId, boolean videoAd) {
        AppLogger.logDebug("AdConfigs: record action=%s for %sadId=%s", action, videoAd ? "video " : "", adId);
        recordAdAction(action, context, adId);
    }

    /** Records an action on a client (ad network) ad. */
    public static void recordClientAdAction(TrackClientAdAction action, AdItem ad, boolean videoAd) {
        AppLogger.logDebug("AdConfigs: record client action=%s for %sad=%s", action, videoAd ? "video " : "", ad.key);
        send(new TrackingEvents.TrackClientAd(action, ad.adType.toString(), ad.uniqueId, ad.adId,
                ad.placementId, ad.expiresAt));
    }

    public static void trackClientAdRequest(String opportunityId, String adProvider, String publisherId,
            int requestOrdinal, boolean trackingEnabled) {
        if (!trackingEnabled) {
            return;
        }
        send(new TrackingEvents.TrackClientAdRequest(adProvider, opportunityId, false, publisherId, requestOrdinal));
    }

    public static void trackClientAdLoaded(String impressionId, String opportunityId, int requestOrdinal,
            String adProvider, String publisherId) {
        send(new TrackClientAdResponse(adProvider, opportunityId, publisherId, requestOrdinal,
                TrackClientAdResponseResult.Success).setImpressionId(impressionId));
    }

    public static void trackClientAdError(String opportunityId, int requestOrdinal, String adProvider,
            String publisherId, String errorCode, String errorDescription, TrackClientAdResponseErrorType errorType) {
        send(new TrackClientAdResponse(adProvider, opportunityId, publisherId, requestOrdinal,
                TrackClientAdResponseResult.AdRequestError).setErrorCode(errorCode)
                .setErrorDescription(errorDescription).setErrorType(errorType));
    }

    public static void trackClientAdImageError(String imageUrl, String opportunityId, String adProvider,
            String publisherId, int requestOrdinal, TrackClientAdResponseResult result, String errorCode,
            String errorDescription, String impressionId, TrackClientAdResponseErrorType errorType) {
        AppLogger.logDebug("AdConfigs: image %s of %s failed", imageUrl, adProvider);
        send(new TrackClientAdResponse(adProvider, opportunityId, publisherId, requestOrdinal, result)
                .setErrorCode(errorCode).setErrorDescription(errorDescription).setErrorType(errorType)
                .setImpressionId(impressionId));
    }

    private static TrackingEvents.RequestPostAd.RequestPostAdConnectionType postConnectionType(Context context) {
        if (context == null) {
            return TrackingEvents.RequestPostAd.RequestPostAdConnectionType.Unspecified;
        }
        switch (NetworkUtils.getConnectionType(context)) {
            case WIFI:
                return TrackingEvents.RequestPostAd.RequestPostAdConnectionType.Wifi;
            case MOBILE_2G:
            case MOBILE_3G:
            case MOBILE_4G:
                return TrackingEvents.RequestPostAd.RequestPostAdConnectionType.Cellular;
            case NONE:
                return TrackingEvents.RequestPostAd.RequestPostAdConnectionType.Unspecified;
            default:
                return TrackingEvents.RequestPostAd.RequestPostAdConnectionType.Other;
        }
    }

    private static TrackingEvents.RequestPostAd postAdRequest(boolean prefetch, String cookie, String opportunityId,
            long requestOrdinal, Context context) {
        final TrackingEvents.RequestPostAd request = new TrackingEvents.RequestPostAd(prefetch)
                .setConnectionType(postConnectionType(context));
        putParam(request, "cookie", cookie);
        putParam(request, "opportunityId", opportunityId);
        putParam(request, "requestOrdinal", requestOrdinal);
        return request;
    }

    /** Asks the service to fetch a post ad ahead of the feed. */
    public static void prefetchAd(Context context) {
        if (postAdsPaused) {
            return;
        }
        send(new TrackingEvents.RequestPostAd(true).setConnectionType(postConnectionType(context)));
    }

    /** Asks for post ads ahead of the feed; the answer carries the cookie. */
    public static void prefetchPostAds(String cookie, String opportunityId, long requestOrdinal, Context context,
            AdPool pool) {
        if (postAdsPaused) {
            return;
        }
        send(postAdRequest(true, cookie, opportunityId, requestOrdinal, context));
    }

    public static void requestPostAd(String cookie, String opportunityId, long requestOrdinal, Context context,
            AdPool pool, boolean inMobiInitialized) {
        if (postAdsPaused) {
            return;
        }
        final TrackingEvents.RequestPostAd request = postAdRequest(false, cookie, opportunityId, requestOrdinal, context);
        putParam(request, "clientAdsAvailable", inMobiInitialized);
        send(request);
    }

    /** Asks for batchSize post ads at once, as the feed scrolls. */
    public static void requestPostAdBatch(int batchSize, String cookie, String opportunityId, long requestOrdinal,
            Context context, AdPool pool, boolean inMobiInitialized) {
        if (postAdsPaused) {
            return;
        }
        final TrackingEvents.RequestPostAd request = postAdRequest(false, cookie, opportunityId, requestOrdinal, context);
        putParam(request, "batchSize", batchSize);
        putParam(request, "clientAdsAvailable", inMobiInitialized);
        send(request);
    }

    public static void requestChatListAd(boolean prefetch, int batchSize, String cookie, String opportunityId,
            long requestOrdinal, Context context) {
        TrackingEvents.RequestChatListAd.RequestChatListAdConnectionType type;
        switch (postConnectionType(context)) {
            case Wifi:
                type = TrackingEvents.RequestChatListAd.RequestChatListAdConnectionType.Wifi;
                break;
            case Cellular:
                type = TrackingEvents.RequestChatListAd.RequestChatListAdConnectionType.Cellular;
                break;
            case Other:
                type = TrackingEvents.RequestChatListAd.RequestChatListAdConnectionType.Other;
                break;
            default:
                type = TrackingEvents.RequestChatListAd.RequestChatListAdConnectionType.Unspecified;
                break;
        }
        final TrackingEvents.RequestChatListAd request = new TrackingEvents.RequestChatListAd(opportunityId, prefetch,
                requestOrdinal).setConnectionType(type);
        putParam(request, "batchSize", batchSize);
        putParam(request, "cookie", cookie);
        send(request);
    }

    // ---- Opening ads

    /** Browses to url (the ad's page) and records the ad as browsed. */
    public static void openAdWithUrl(SponsoredAd ad, String url, AdContext context, int position, Activity activity) {
        recordAdAction(AdAction.Browsed, context, ad.adId);
        ChannelUtils.openLink(url, activity, activity.getClass());
    }

    public static void openDisplayAd(SponsoredAd ad, String adId, AdContext context, int position, Activity activity) {
        openAdWithUrl(ad, ad.clickUrl, context, position, activity);
    }

    /**
     * Opens the ad's channel where the user can join it (its preview, which reads the channel from
     * "bbm_channel_uri") and records the ad as opened.
     */
    public static void openChannelAd(SponsoredAd ad, AdContext context, Activity activity, int position) {
        recordAdAction(AdAction.Opened, context, ad.adId);
        Intent intent = new Intent();
        intent.setClassName(activity, "com.welbetia.ui.activities.PreviewChannelActivity");
        intent.putExtra("bbm_channel_uri", ad.channelUri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(e, "AdConfigs: no screen opens channel " + ad.channelUri);
        }
    }

    /** Opens the ad as its kind says: its channel, or its page. */
    public static void openAd(SponsoredAd ad, AdContext context, Activity activity, int position) {
        switch (getDisplayType(ad)) {
            case SponsoredPost:
            case SponsoredInvite:
                openChannelAd(ad, context, activity, position);
                break;
            default:
                openAdWithUrl(ad, ad.clickUrl, context, position, activity);
                break;
        }
    }

    /**
     * Sizes the interstitial picture to the screen's width, at the 1.91:1 shape of ad pictures.
     */
    public static void applyInterstitialLayout(Activity activity, ViewGroup.LayoutParams params) {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        params.width = metrics.widthPixels;
        params.height = Math.round(metrics.widthPixels / 1.91F);
    }

    /**
     * Banner sizes a provider's settings may name ("size").
     */
    public enum AdSizeType {
        BANNER,
        LARGE_BANNER,
        MEDIUM_RECTANGLE,
        FULL_BANNER,
        LEADERBOARD,
        UNSPECIFIED;

        /** The size of the given name (any case), or UNSPECIFIED for an unknown name. */
        public static AdSizeType fromName(String name) {
            if (name != null) {
                for (AdSizeType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return UNSPECIFIED;
        }

        /** The network's size for the type; UNSPECIFIED gives the medium rectangle. */
        public static AdSize toAdSize(AdSizeType type) {
            switch (type) {
                case BANNER:
                    return AdSize.BANNER;
                case LARGE_BANNER:
                    return AdSize.LARGE_BANNER;
                case FULL_BANNER:
                    return AdSize.FULL_BANNER;
                case LEADERBOARD:
                    return AdSize.LEADERBOARD;
                default:
                    return AdSize.MEDIUM_RECTANGLE;
            }
        }
    }
}
