/*
 * Serves ad placements and tracks the chat list's client ads, building on AdRequestBuilder's
 * requestAds, loadAd and global settings. The Post, ChatList and Invite queries are held through
 * weak references, so each getter issues a new request once its result has been collected or
 * reset. Chat list positioning reads adsEnabled, enableChatListAds and adUISettings, keeps a set
 * of pre-positioned ad ids that is written back to settings, and fills unordered client ads at
 * insert opportunities. Background AsyncTasks send only changed device properties through loadAd,
 * and POST install and registration JSON to attribution endpoints. The install path first asks the
 * platform for the public IP and runs its task from that callback, or directly when the lookup
 * fails.
 */
package com.welbetia.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zennonix.ap.Platform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.BbmService;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.conversation.config.AdServiceConfig;
import com.welbetia.network.ConfigEntries;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.ui.BbmWebView;
import com.welbetia.util.AdCacheCleaner;
import com.welbetia.util.AdList;
import com.welbetia.util.AdSetting;
import com.welbetia.util.AdViewPool;
import com.welbetia.util.InMobiStrandAd;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model to retrieve ad data, ad action buffer, etc
 */
public class AdsModel extends AdRequestBuilder {
    /**
     * Prefix for this class's log lines. It ends with ": " so messages can follow it directly, and
     * RemoveRenderedAdsTask uses it too.
     */
    public static final String logTag = AdsModel.class.getName() + ": ";

    /**
     * Shorthand aliases for the TrackingEvents.TrackAd action values.
     */
    public static TrackingEvents.TrackAd.AdAction renderedEvent = TrackingEvents.TrackAd.AdAction.Rendered;
    public static TrackingEvents.TrackAd.AdAction browsedEvent = TrackingEvents.TrackAd.AdAction.Browsed;
    public static TrackingEvents.TrackAd.AdAction openedEvent = TrackingEvents.TrackAd.AdAction.Opened;
    public static TrackingEvents.TrackAd.AdAction viewedEvent = TrackingEvents.TrackAd.AdAction.Viewed;

    /**
     * Aliases for the two ad contexts. This class itself passes the Banner value when it records,
     * hides and opens chat list ads.
     */
    public static TrackingEvents.TrackAd.AdContext bannerType = TrackingEvents.TrackAd.AdContext.Banner;
    public static TrackingEvents.TrackAd.AdContext interstitialType = TrackingEvents.TrackAd.AdContext.Interstitial;

    /**
     * The InMobi strand pool used to load InMobi native ads.
     */
    public AdViewPool inMobiPool;

    /**
     * Caches device properties; created once.
     */
    private static DevicePropertiesCache deviceProps = null;

    /**
     * Context from the constructor, used later for the advertising id lookup, the secure
     * ANDROID_ID lookup, the user agent retry and the cache cleaner.
     */
    private final Context appContext;

    /**
     * The user agent of the system's web view.
     */
    private String userAgent;

    /**
     * Callback handed to Platform.getPublicIp for the install request. It is set while an install
     * is being prepared and cleared to null in AttributionInstallTask.onPostExecute.
     */
    private PublicIpListener publicIpListener;

    /**
     * RegistrationIpListener fills this task's ipAddress and executes it, and
     * sendRegistrationEvent sets the field back to null after its POST attempt.
     */
    public AttributionRegistrationTask registrationTask;

    /**
     * The callback for fetching IP address for registration
     */
    public PublicIpListener ipCallback;

    /**
     * Non-null while an install request is prepared or running. requestAttributionInstall checks
     * it to skip duplicate requests, and onPostExecute clears it.
     */
    private AttributionInstallTask installTask;

    /**
     * Recorder for ad actions.
     */
    public final AdActionRecorder adStore;

    /**
     * Used to pre-fetch Chatlist ads.
     */
    public ChatListAds prefetcher;

    /**
     * List of prepositioned ad id
     */
    public Set<String> prepositionedAdIds;

    /**
     * Helper to clean cached client ad files
     */
    public AdCacheCleaner adCacheCleaner;

    /**
     * Weakly held, so the garbage collector may drop the result whenever nothing else holds it.
     * resetAds(true) replaces it with an empty reference.
     */
    public WeakReference<Result<List<SponsoredAd>>> cachedAds = new WeakReference<Result<List<SponsoredAd>>>(null);

    /**
     * Weak caches for the three placement queries. Each getter re-requests its placement once the
     * referent has been collected or the reference has been replaced with an empty one, as
     * resetAds does for post ads.
     */
    private WeakReference<QueryResult<SponsoredAd>> inviteAdsRef = new WeakReference<QueryResult<SponsoredAd>>(null);

    private WeakReference<QueryResult<SponsoredAd>> postAdsRef = new WeakReference<QueryResult<SponsoredAd>>(null);

    private WeakReference<QueryResult<SponsoredAd>> chatListAdsRef = new WeakReference<QueryResult<SponsoredAd>>(null);

    /**
     * Paged list of client ads.
     */
    public final AdList<AdItem> clientAds = new AdList<AdItem>();

    private ArrayList<Long> pendingOpportunityIds = new ArrayList<Long>();

    /**
     * Paged list of Chat List native ads only
     */
    public final AdList<AdItem> chatListClientAds = new AdList<AdItem>();

    //region load criteria
    private final Loader<Boolean> chatListAdsReady = new Loader<Boolean>() {
        // Ready only when all three global settings have answered (none is MAYBE) and the chat
        // list query holds ads. For example, adsEnabled YES, enableChatListAds YES and
        // adUISettings MAYBE gives false. Calling getChatListAds here can issue a new ChatList
        // request if its weak cache is empty.
        @Override
        protected Boolean compute() throws TaskException {
            boolean chatListCanDisplay = true;
            // ready once all settings are known and chat list ads have been received
            if (getGlobalConfig("adsEnabled").state == TriState.MAYBE || getGlobalConfig("enableChatListAds").state == TriState.MAYBE || getGlobalConfig("adUISettings").state == TriState.MAYBE || getChatListAds().isEmpty()) {
                chatListCanDisplay = false;
                AppLogger.logDebug("ChatList ads are not ready yet");
            }
            return chatListCanDisplay;
        }
    };

    /**
     * Allowed only when adsEnabled and enableChatListAds have both answered and each holds value
     * true; a missing "value" counts as false. Unlike the ready check, this ignores adUISettings
     * and whether any ads have arrived.
     */
    private final Loader<Boolean> chatListAdsAllowed = new Loader<Boolean>() {
        @Override protected Boolean compute()
            throws TaskException {
            AdSetting chatListSetting = getGlobalConfig("enableChatListAds");
            AdSetting adSetting = getGlobalConfig("adsEnabled");

            boolean chatListAdsAllowed = true;
            // If any of setting can't be obtained(i.e. TriState.MAYBE) we assume no ads allowed.
            if (chatListSetting.state == TriState.MAYBE || adSetting.state == TriState.MAYBE) {
                chatListAdsAllowed = false;
            } else {
                boolean chatListFeature = chatListSetting.json.optBoolean("value", false);
                boolean adEnabled = adSetting.json.optBoolean("value", false);
                if (!adEnabled || !chatListFeature) {
                    AppLogger.logDebug("ChatList ads are not enabled.");
                    chatListAdsAllowed = false;
                }
            }
            return chatListAdsAllowed;
          }
        };

    //endregion

    /**
     * Basic Constructor
     */
    public AdsModel(AdApiClient adClient, Context context, AdServiceConfig adServiceConfig) {
        super(adClient, adServiceConfig);
        appContext = context;
        // adStore and adTracker hold the same recorder, and deviceState and messageBus the same
        // ChannelEvents, so either name reaches one object.
        adStore = new AdActionRecorder(context);
        adTracker = adStore;
        // Publishes this instance through the static AdConfigs.service, so the latest constructed
        // model is the one stored there.
        AdConfigs.service = this;
        deviceState = new ChannelEvents(adClient);
        messageBus = deviceState;
        prefetcher = new ChatListAds(context);
        // Restores the pre-positioned ad ids persisted in settings. positionChatListAd and
        // removePrepositionedAd write the set back after changing it.
        prepositionedAdIds = Alaska.getSettings().getPrepositionedAdIds();
        adCacheCleaner = new AdCacheCleaner(appContext);

        // Times the user agent lookup and logs the duration in milliseconds. The lookup may return
        // null, in which case collectDeviceProperties retries it.
        long startTime = System.currentTimeMillis();
        userAgent = fetchUserAgent(context);

        // Check how long time takes to get UserAgent
        long timeSpent = System.currentTimeMillis() - startTime;
        AppLogger.logInfo(logTag + "Took "+ timeSpent + " milliseconds to retrieve UserAgent");

        // deviceProps is static and assigned only here, so only the first constructed model
        // creates it, capturing that model's telephony service and user agent. Because
        // DevicePropertiesCache is an inner class, its tasks call fetchAdvertisingId, appContext
        // and loadAd on that first model.
        if (deviceProps == null) {
            deviceProps = new DevicePropertiesCache((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE), userAgent);
        }
    }

    /**
     * Helper methods to initialize InMobi pool
     * lazy initialization method
     */
    public final AdViewPool getInMobiPool(Context context){
        // Creates the pool lazily on the first call that passes an Activity. With any other
        // context it logs an error and returns the existing pool, which is null if none was
        // created yet.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (inMobiPool == null) {
                inMobiPool = new AdViewPool(activity);
                AppLogger.logInfo(logTag+" InMobi Pool initialized");
            }
        } else {
            AppLogger.logError(logTag + "InMobi pool requires Activity Context, Can't initialize");
        }
        return inMobiPool;
    }

    /**
     * Collect device properties and send the changed ones
     */
    public final void collectDeviceProperties() {
        // Retry fetching the user agent if it was not available before
        if (StringUtils.isEmpty(userAgent)) {
            // The retry updates only this model's field. deviceProps.browserAgent is final and
            // keeps the value captured when the cache was created.
            userAgent = fetchUserAgent(appContext);
        }

        // updateTask acts as a guard, so one collection is pending or running at a time;
        // collectProperties sets it back to null at its end. A new task instance is made each time
        // because an AsyncTask can be executed only once.
        if (deviceProps.updateTask == null) {
            deviceProps.updateTask = deviceProps.new DevicePropertiesTask();
            deviceProps.updateTask.execute();
        }
    }

    /**
     * Getter for the ad action recorder
     * @return instance of adStore
     */
    public final AdActionRecorder getAdStore() {
        return adStore;
    }

    /*
     * Ad Placement request methods
     */

    public final QueryResult<SponsoredAd> getPostAds() {
        // Returns the cached query while it is still strongly reachable. Otherwise it builds a
        // non-prefetch Post request, issues it through requestAds and caches the new result
        // weakly.
        QueryResult<SponsoredAd> result = postAdsRef.get();
        if (result == null) {
            AdRequest2 request = new AdRequest2();
            request.setPlacement(SponsoredAd.AdPlacement.Post);
            request.setPrefetch(false);
            result = requestAds(request);
            postAdsRef = new WeakReference<QueryResult<SponsoredAd>>(result);
        }
        return result;
    }

    public final QueryResult<SponsoredAd> getChatListAds() {
        // Same pattern as getPostAds, for the ChatList placement.
        QueryResult<SponsoredAd> result = chatListAdsRef.get();
        if (result == null) {
            AdRequest2 request = new AdRequest2();
            request.setPlacement(SponsoredAd.AdPlacement.ChatList);
            request.setPrefetch(false);
            result = requestAds(request);
            chatListAdsRef = new WeakReference<QueryResult<SponsoredAd>>(result);
        }
        return result;
    }

    public final QueryResult<SponsoredAd> getInviteAds() {
        // Same pattern as getPostAds, for the Invite placement.
        QueryResult<SponsoredAd> result = inviteAdsRef.get();
        if (result == null) {
            AdRequest2 request = new AdRequest2();
            request.setPlacement(SponsoredAd.AdPlacement.Invite);
            request.setPrefetch(false);
            result = requestAds(request);
            inviteAdsRef = new WeakReference<QueryResult<SponsoredAd>>(result);
        }
        return result;
    }

    //list change immediately
    public final void requestListChange(String adId, String orderingIndex, String opportunityId) {
        // Builds a single-entry list change and sends it at once through loadAd. A null or empty
        // ordering index or opportunity id is left out; for example ("a1", "3", null) sends
        // {"id":"a1","position":{"orderingIndex":"3"}}.
        AppLogger.logDebug("Requesting list change for adId%s: orderingIndex=%s; opportunityId=%s; ", adId, orderingIndex, opportunityId);
        try {
            JSONObject listChange = new JSONObject();
            listChange.put("id", adId); // mandatory element

            //order element is optional
            if (!TextUtils.isEmpty(orderingIndex)) {
                JSONObject position = new JSONObject();
                position.put("orderingIndex", orderingIndex); // orderingIndex is a string by default
                listChange.put("position", position);
            }

            //opportunityId is optional
            if (!TextUtils.isEmpty(opportunityId)) {
                listChange.put("opportunityId", opportunityId);
            }

            //Add the change to a list
            List<JSONObject> requests = new ArrayList<JSONObject>();
            requests.add(listChange);

            //Do the request
            loadAd(DefaultAd.newRequestListChange(requests, "ad"));
        } catch (JSONException e) {
            // A JSON failure drops the change; it is only logged.
            AppLogger.logError(e, "Requesting list change for SponsoredPost "+adId);
        }
    }

    /**
     * Attribution install task
     * Collect all necessary information and send to KOCHAVA server
     */
    public final void requestAttributionInstall() {

        // First check for an install in progress, made without a lock. The task body repeats it
        // under the model's lock before creating the task.
        if (installTask != null) {
            AppLogger.logInfo("Attribution install request in progress");
            return;
        }

        // Persisted flag that onPostExecute sets after a successful send, so later calls stop
        // here.
        if (Alaska.getSettings().isAttributionInstallDone()) {
            AppLogger.logInfo("Attribution install request has done already");
            return;
        }

        // The remaining checks and the IP lookup run through TaskRunner. run returns false while
        // the platform is not started and true on every other path.
        TaskRunner.run(new Task2() {
            @Override public boolean run() throws TaskException {
                // the platform must be available before sending any events
                Alaska alaska = Alaska.getInstance();
                // The platform counts as available only when the service binder exists and its
                // service layer reports the platform started.
                boolean isPlatformAvailable = alaska.serviceBinder != null && BbmService.getServiceLayer(alaska.serviceBinder.getService()).isPlatformStarted();
                if (!isPlatformAvailable) {
                    AppLogger.logInfo("Attribution install request cannot find platform");
                    return false;
                }

                // Only a first install sends the request. An upgrade logs and returns true without
                // creating a task.
                if (Alaska.isFirstInstall()) {
                    // Locked on the model so that two runs cannot both create installTask; the
                    // second sees it set and returns.
                    synchronized (AdsModel.this) {
                        if (installTask != null) {
                            AppLogger.logInfo("Attribution install request in progress");
                            return true;
                        }
                        installTask = new AttributionInstallTask();
                    }

                    // Get attribution data
                    SharedPreferences preferences = Alaska.getPreferences();
                    // Referrer UTM values stored in preferences. Any of them may be null, and
                    // sendInstallRequest leaves out the empty ones.
                    String utmSource = preferences.getString("install_attribution_referrer_utm_source", null);
                    String utmCampaign = preferences.getString("install_attribution_referrer_utm_campaign", null);
                    String utmMedium = preferences.getString("install_attribution_referrer_utm_medium", null);
                    installTask.utmSource = utmSource;
                    installTask.utmCampaign = utmCampaign;
                    installTask.utmMedium = utmMedium;

                    // The listener completes the install: a non-empty IP becomes the task's
                    // originIp, and the task is executed with or without it.
                    publicIpListener = new PublicIpListener() {
                        @Override
                        public void onComplete(String ip) {
                            super.onComplete(ip);
                            if (!StringUtils.isEmpty(ip)) {
                                installTask.originIp = ip;
                            }
                            // Execute task
                            installTask.execute();
                        }
                    };

                    // -1 is kept as the result when getPublicIp throws. The code treats any
                    // negative result as no callback coming and executes the task here without an
                    // IP.
                    int result = -1;
                    try {
                         result = Platform.getPublicIp(publicIpListener);
                    } catch (Exception e) {
                        AppLogger.logError(e, "Attribution install request cannot get public ip");
                    }

                    if (result < 0) {
                        //kickoff with empty ip address
                        installTask.execute();
                    }
                } else {
                    AppLogger.logInfo("Attribution install request was not done, but this is an upgrade");
                }
                return true;
            }
        });
    }

    /**
     * Fetch advertising info
     * @return instance of {@link com.google.android.gms.ads.identifier.AdvertisingIdClient.Info}
     */
    private AdvertisingIdClient.Info fetchAdvertisingId() {
        // Returns null after logging on any failure, Errors included, and callers treat null as no
        // id and an unknown tracking status. The Play services lookup blocks, and within this
        // class it is called only from the background tasks' doInBackground paths.
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
        } catch (IOException ex) {
            AppLogger.logWarning(ex, "AdsModel AdvertisingId could not be retrieved due to IOException");
        } catch (GooglePlayServicesRepairableException ex) {
            AppLogger.logWarning("AdsModel AdvertisingId could not be retrieved due to GooglePlayServicesRepairableException: " + ex.getMessage());
        } catch (GooglePlayServicesNotAvailableException ex) {
            AppLogger.logWarning("AdsModel AdvertisingId could not be retrieved due to GooglePlayServicesNotAvailableException: " + ex.getMessage());
        } catch (Exception ex) {
            // just in case
            AppLogger.logError(ex, "AdsModel AdvertisingId could not be retrieved");
        } catch (Error error) {
            AppLogger.logError(error, "AdsModel AdvertisingId could not be retrieved");
        }
        return adInfo;
    }

    /**
     * Get user agent for system
     * @return userAgent string
     */
    public static String fetchUserAgent(Context context) {
        // Returns null for a null context or when the web view lookup throws. A thrown lookup is
        // also reported to the event tracker when one exists.
        String userAgent = null;
        if (context == null) {
            AppLogger.logError("AdsModel: Unexpected null context");
        } else {
            try {
                userAgent =  BbmWebView.getUserAgent(context);
            } catch (Exception e) {
                AppLogger.logError("AdsModel: Got exception when getting webView user agent: " + e.getMessage());
                if (Alaska.getEventTracker() != null) {
                    Alaska.getEventTracker().trackEvent((ConfigEntries.Defaults.BBMCH13683.toString()));
                }
            }
        }
        return userAgent;
    }

    /**
     * Indicates if Ads are enabled
     * @return true if ads enabled and false otherwise
     */
    public final boolean isAdsEnabled() {
        // Reads only the setting's "value" field, without checking its state. A missing value
        // gives false.
        AdSetting enabled = getGlobalConfig("adsEnabled");
        return enabled.json.optBoolean("value", false) ;
    }

    /**
     * Indicates if there is an invite from the home timeline which should be displayed
     * @return true if new invite ads available and false otherwise
     */
    public final boolean isNewInviteAvailable() {
        // True only when hasNewInvite's value and adsEnabled's value are both true.
        AdSetting adSetting = getGlobalConfig("hasNewInvite");
        return adSetting.json.optBoolean("value", false) && isAdsEnabled();
    }

    /**
     * Clear all ad files stored in the cache
     */
    public final void clearAds(boolean deleteAll) {
        // Each client ad first loses its image files, and any InMobiStrandAd payload is destroyed,
        // before the list is cleared. This way no payload is left alive once the list is emptied.
        for (AdItem item : clientAds.get()) {
            // delete the cover image and avatar image
            deleteAdFiles(item);
            // destroy any embedded ads
            if ( item.payload instanceof InMobiStrandAd ) {
                ((InMobiStrandAd)item.payload).destroy();
            }
        }

        // if we want to delete all files in cache
        if(deleteAll) {
            // deleteAll also removes the ads subfolder under both the external and the internal
            // cache directory, including files no client ad points to.
            File externalFile = new File(Alaska.getInstance().getExternalCacheDir() + AdImageFetcher.getAdsSubfolderName());
            if (externalFile.exists()) {
                AdImageFetcher.deleteRecursively(externalFile);
            }
            File cacheFile = new File(Alaska.getInstance().getCacheDir() + AdImageFetcher.getAdsSubfolderName());
            if (cacheFile.exists()) {
                AdImageFetcher.deleteRecursively(cacheFile);
            }
        }

        if (clientAds.get().size() > 0) {
            clientAds.clear();
        }

        // The cache cleaner and the pool are cleared on every call, whether or not deleteAll is
        // set.
        adCacheCleaner.clean();

        //clear the inMobi pool
        if (inMobiPool != null) {
            inMobiPool.clear();
        }
    }

    /**
     * Treats headline and description as file paths (logged as the avatar and cover image) and
     * deletes each non-null one. A failed delete is logged as a warning and not retried, and a
     * null item does nothing.
     */
    static void deleteAdFiles(AdItem item) {
        if (item == null) {
            return;
        }

        if (item.headline != null) {
            File adImageFile = new File(item.headline);
            if (adImageFile.delete()) {
                AppLogger.logDebug("%sDeleted clientAd avatar file %s", logTag, item.headline);
            } else {
                AppLogger.logWarning("%sFailed to delete clientAd avatar image file %s", logTag, item.headline);
            }
        }

        if (item.description != null) {
            File coverImageFile = new File(item.description);
            if (coverImageFile.delete()) {
                AppLogger.logDebug("%sDeleted clientAd cover image file %s", logTag, item.description);
            } else {
                AppLogger.logWarning("%sFailed to delete clientAd cover image file %s", logTag, item.description);
            }
        }
    }

    /*
     * Methods used for insert Chat list ads
     */
    /**
     * Indicates if ChatList ads are enabled.
     * @return true if both settings ("enableChatListAds" and "adsEnabled" are on false otherwise.
     */
    public final boolean isChatListAdsEnabled() throws TaskException {
        // Delegates to the chatListAdsAllowed loader; a TaskException from it propagates to the
        // caller.
        return chatListAdsAllowed.get();
    }

    /**
     * Indicates if ChatList ads are enabled and ready for load into a chat
     * @return true if ChatList is enabled and ads has been received from the server.
     */
    public final boolean isChatListAdsReady() throws TaskException {
        return chatListAdsReady.get();
    }

    public final void positionChatListAd(SponsoredAd ad, String orderingIndex, boolean sendImmediately) {
        // Sending immediately tags the change with a fresh random opportunity id. Otherwise the
        // change carries none and the ad id is kept in the pre-positioned set.
        String opportunityId = sendImmediately ? UUID.randomUUID().toString() : null;
        requestListChange(ad.adId, orderingIndex, opportunityId);
        AppLogger.logDebug(logTag + "Position ChatList: adId:" + ad.adId + ", orderingIndex:" + orderingIndex + ", sendImmediately:" + sendImmediately);

        // If send ad immediately record prePositioned action
        if (sendImmediately) {
            // Records an Inserted action in the Banner context.
            AdActionRecorder.recordInsertedAction(ad, TrackingEvents.TrackAd.AdContext.Banner, true);
        } else {
            // Ids no longer in the current chat list query are pruned before the new id is added,
            // but only when chat list ads are ready, so an empty or unanswered supply does not
            // wipe the set. For example, with set {a,b} and supply [b,c], positioning c removes a
            // and then adds c, giving {b,c}.
            if (isChatListAdsReady()){

                // Remove ads from prepositioning list if the ad is no longer in the ChatListAdSupply
                List<String> adIdsToRemove = new ArrayList<String>();
                for (String adId : prepositionedAdIds) {
                    boolean found = false;
                    for (SponsoredAd aItem : getChatListAds().get())
                    {
                        if (aItem.adId.equals(adId))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        AppLogger.logDebug(logTag + "Position ChatList: remove chat list ad " + adId + " from pre-positioned list since it is removed");
                        adIdsToRemove.add(adId);
                    }
                }
                prepositionedAdIds.removeAll(adIdsToRemove);
            }

            // If ad is not sent immediately, add it to pre-positioned list
            prepositionedAdIds.add(ad.adId);
            Alaska.getSettings().setPrepositionedAdIds(prepositionedAdIds);
        }
    }

    /**
     * Handle chatList insertion; returns true if an unordered ad was positioned
     */
    public final boolean insertAtOpportunity(long id) {
        // Fills the first chat list client ad whose expiresAt is 0 (unordered) with the
        // opportunity id, writes it back and records it as inserted; later unordered ads wait for
        // later opportunities. For example, expiresAt values [7, 0, 0] with id 12 become [7, 12,
        // 0] and the method returns true.
        boolean result = false;

        // Add a Pending Ad position
        int position = -1;
        List<AdItem> chatListItems = chatListClientAds.get();
        for (int i = 0, length = chatListItems.size(); i < length; ++i) {
            AdItem ad = chatListItems.get(i);
            if (ad.expiresAt == 0) {
                AppLogger.logDebug("ChatList ads - Successfully positioned ClientAd: %s at position %d", chatListItems.get(i).uniqueId,  id);
                ad.expiresAt = id;
                chatListClientAds.set(i, ad);
                position = i;
                AdActionRecorder.recordInsertedAdInfo(ad, true);
                result = true;
                break;
            }
        }

        // if no ClientAd in chatListAds is un-ordered
        if (position == -1) {
            AppLogger.logInfo("ChatList ads - Missed ad insert opportunity position=%d since no clientAd unordered in cache", id);
        }
        return result;
    }

    /**
     * Whether it is suitable time to prePosition all ChatList ads;
     */
    public final boolean canPrefetch(boolean force) {
        // The result comes straight from the prefetcher's positionAds. carryForwardAds makes the
        // same call.
        return prefetcher.positionAds(force);
    }

    /**
     * Method to trigger the Chat list prefetch process.
     */
    public final void prefetchChatListAds(boolean safeToClear) {
        // safeToClear selects the prefetcher's prefetchChatListAds; otherwise prefetchAds runs.
        ChatListAds chatList = prefetcher;
        AppLogger.logDebug("Prefetch chatlist ads safe to clear ads %b", safeToClear);
        if (safeToClear) {
            chatList.prefetchChatListAds();
        } else {
            chatList.prefetchAds();
        }
    }

    /**
     * Method to determine if we can prefetch chatlist ads.
     */
    public final void setPrefetchEnabled(boolean enabled) {
        prefetcher.onChatListScreen = enabled;
    }

    /**
     * Method to remove a ChatListAd from the chatListClientAds list.
     */
    public final void removeClientAd(AdItem clientAd) {
        // Null is ignored. The order is: the cool-off starts, a Facebook native ad payload has its
        // listeners cleared, its view unregistered and is destroyed, the image files are deleted,
        // and only then does the item leave chatListClientAds.
        if (clientAd != null) {
            // since we are removing this ad, give the prefetcher a chance to cool off
            prefetcher.startCoolOff();

            // release the Facebook ad before removing it
            if (clientAd.payload instanceof com.facebook.ads.NativeAd) {
                com.facebook.ads.NativeAd fbAd = (com.facebook.ads.NativeAd) clientAd.payload;
                fbAd.setAdListener(null);
                fbAd.setOnTouchListener(null);
                fbAd.unregisterView();
                fbAd.destroy();
            }

            //clear additional image mapping
            deleteAdFiles(clientAd);

            // remove from data list
            chatListClientAds.remove(clientAd);
        }
    }

    /**
     * Method to hide a targeted ChatListAd
     */
    public final void hideChatListAd(SponsoredAd ad) {
        // A null ad is logged and ignored. Otherwise the prefetcher cools off and a Banner-context
        // hide request is sent through loadAd.
        if (ad == null) {
            AppLogger.logError("%sCannot be hidden a chatList ad that is null.", logTag);
            return;
        }

        // since we are hiding this ad, give the prefetcher a chance to cool off
        prefetcher.startCoolOff();

        loadAd(DefaultAd.newHideAd(TrackingEvents.HideAd.HideAdContext.Banner, ad.adId));
    }

    /**
     * getter method for minChatsRequired.
     @return configured or default value
     */
    public final int getMinChatsRequired() {
        // Defaults to 1 unless adUISettings is YES. A negative configured value falls back to 1,
        // but 0 is kept; for example -2 gives 1 and 0 gives 0.
        AdSetting uiSettings = getGlobalConfig("adUISettings");

        int minChatsRequired = 1;
        if (uiSettings.state == TriState.YES) {
            minChatsRequired = uiSettings.getValue().optInt("minChatsRequired", minChatsRequired);
            if (minChatsRequired <0) {
                AppLogger.logWarning("%sInvalid value for %s using default %d", logTag, "minChatsRequired", 1);
                minChatsRequired = 1;
            }
        }
        return  minChatsRequired;
    }

    /**
     * getter method for chatFreq.
     */
    public final int getChatFreq() {
        // Defaults to 4. A configured value of 0 or below falls back to 4, unlike
        // minChatsRequired, where 0 is kept.
        AdSetting uiSettings = getGlobalConfig("adUISettings");
        int chatFreq = 4;
        if (uiSettings.state == TriState.YES) {
            chatFreq = uiSettings.getValue().optInt("chatFreq", chatFreq);
            if (chatFreq <= 0) {
                AppLogger.logWarning("%sInvalid value for %s using default %d", logTag, "chatFreq", 4);
                chatFreq = 4;
            }
        }
        return chatFreq;
    }

    /**
     * Method to get the adSetting for firstChatListInsertPos.
     */
    public final int getFirstChatListInsertPos() {
        // Defaults to 2. A configured value of 0 or below falls back to 2, so the result is always
        // at least 1.
        AdSetting uiSettings = getGlobalConfig("adUISettings");
        int firstChatListInsertPos = 2;
        if (uiSettings.state == TriState.YES) {
            firstChatListInsertPos = uiSettings.getValue().optInt("firstChatListInsertPos", firstChatListInsertPos);
            if (firstChatListInsertPos <= 0) {
                AppLogger.logWarning("%sInvalid value for %s using default %d", logTag, "firstChatListInsertPos", 2);
                firstChatListInsertPos = 2;
            }
        }
        return firstChatListInsertPos;
    }

    /**
     * Method to get the adjusted ad Insert pos from the config value
     */
    public final int getAdjustedInsertPos(int configValue) {
        // Starts from firstChatListInsertPos. A config value in [minChatsRequired, firstPos) moves
        // the slot to just after it, and a result of 1 or less is bumped by one when chat list
        // shift is enabled. For example, minChats 0, firstPos 3 and configValue 0 give 1, or 2
        // with shift on.
        int adInsertPos = getFirstChatListInsertPos();

        // prevent adInsertPos before minChatsRequired
        if (configValue >= getMinChatsRequired() && configValue < adInsertPos) {
            adInsertPos = configValue + 1;
        }

        if (adInsertPos <= 1) {
            if (Alaska.getMainModel().isChatListShiftEnabled()) {
                adInsertPos++;
            }
        }

        return adInsertPos;
    }

    /**
     * return the recommended position for pre_position
     */
    public static int getDefaultPosition() {
        return 1;
    }

    /**
     * remove prePositioned ad from prepositionedAdIds list
     */
    public final void removePrepositionedAd(String adId) {
        // Settings are written only when the id was present, so removing an unknown id changes
        // nothing.
        if (prepositionedAdIds.contains(adId)) {
            AppLogger.logDebug(logTag + "Remove chat list ad " + adId + " from pre-positioned list");
            prepositionedAdIds.remove(adId);
            Alaska.getSettings().setPrepositionedAdIds(prepositionedAdIds);
        }
    }

    /*
     * Request Device Properties
     */

    /**
     * Rather than repeatedly collect the same information each time,
     * we cache it and only care when there is a change.
     */
    private final class DevicePropertiesCache {
        /**
         * Last value sent per property name. A property goes into the next event only when its new
         * value differs by equals from the stored one, so stored types must match: MCC and MNC are
         * kept as Double and the tracking status as the enum.
         */
        final Map<String, Object> propertyValues = new HashMap<String, Object>();
        /**
         * The telephony service and user agent of the model that created the cache; both stay
         * fixed for the cache's lifetime.
         */
        final TelephonyManager telephony;
        final String browserAgent;
        /**
         * Non-null while a collection is pending or running. collectDeviceProperties sets it, and
         * collectProperties clears it at its end.
         */
        DevicePropertiesTask updateTask;

        DevicePropertiesCache(TelephonyManager telephony, String browserAgent) {
            this.telephony = telephony;
            this.browserAgent = browserAgent;
        }

        /**
         * Runs the collection on the AsyncTask background thread. There is no onPostExecute, so
         * results leave only through loadAd inside collectProperties.
         */
        private final class DevicePropertiesTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(final Void... aParams) {
                return collectProperties();
            }

            private Void collectProperties() {
                // hasChanged becomes true as soon as any property differs, and only then is the
                // event sent.
                boolean hasChanged = false;
                TrackingEvents.DeviceProperties eventParams = new TrackingEvents.DeviceProperties();

                //region Phone properties
                try {
                    // Network operator properties are read only on GSM phones; other phone types
                    // send no current MCC, MNC or carrier.
                    int phoneType = telephony.getPhoneType();
                    if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                        //region Phone carrier

                        try {
                            String carrierName = telephony.getNetworkOperator();
                            // The operator string is split into a three-digit MCC and, after it,
                            // the MNC, both parsed as Double. For example "12345" gives currentMcc
                            // 123 and currentMnc 45, and a three-character string yields only the
                            // MCC. Non-numeric text throws NumberFormatException, which is logged.
                            if (carrierName != null && carrierName.length() >= 3) {
                                Double currentMCC = Double.valueOf(carrierName.substring(0, 3));
                                if (!currentMCC.equals(propertyValues.get("currentMcc"))) {
                                    propertyValues.put("currentMcc", currentMCC);
                                    eventParams.putParam("currentMcc", currentMCC.doubleValue());
                                    hasChanged = true;
                                    AppLogger.logInfo("DeviceProperties: currentMcc=%.0f", currentMCC);
                                }
                                if (carrierName.length() > 3) {
                                    Double currentMNC = Double.valueOf(carrierName.substring(3));
                                    if (!currentMNC.equals(propertyValues.get("currentMnc"))) {
                                        propertyValues.put("currentMnc", currentMNC);
                                        eventParams.putParam("currentMnc", currentMNC.doubleValue());
                                        hasChanged = true;
                                        AppLogger.logInfo("DeviceProperties: currentMnc=%.0f", currentMNC);
                                    }
                                }
                            }
                        } catch (NullPointerException e) {
                            AppLogger.logError(e, "NetworkOperator is null");
                        } catch (NumberFormatException e) {
                            AppLogger.logError(e, "Cannot parse Gsm");
                        }

                        // Read outside the inner try, so an exception here goes to the outer
                        // catch. That skips the rest of the phone block but not the properties
                        // that follow.
                        String carrierName = telephony.getNetworkOperatorName();
                        if (!StringUtils.isEmpty(carrierName)) {
                            if (!carrierName.equals(propertyValues.get("currentCarrier"))) {
                                propertyValues.put("currentCarrier", carrierName);
                                eventParams.putParam("currentCarrier", carrierName);
                                hasChanged = true;
                                AppLogger.logInfo("DeviceProperties: currentCarrier=%s", carrierName);
                            }
                        }

                        //endregion
                    }
                } catch (Exception e) {
                    // Any exception from the phone block is reported to Crashlytics, and
                    // collection continues with the app properties.
                    Crashlytics.logException(e);
                } catch (NoSuchMethodError e){
                    // NoSuchMethodError is reported through its cause.
                    Crashlytics.logException(e.getCause());
                }
                //endregion

                //region app properties
                String currentCountry = Alaska.getMainModel().countryInfo.getCountryCode(false);
                // The country code is upper-cased with Locale.US, so the comparison and the sent
                // value do not depend on the device locale.
                if (!StringUtils.isEmpty(currentCountry)) {
                    currentCountry = currentCountry.toUpperCase(Locale.US);
                    if (!currentCountry.equals(propertyValues.get("currentCountry"))) {
                        propertyValues.put("currentCountry", currentCountry);
                        eventParams.putParam("currentCountry", currentCountry);
                        hasChanged = true;
                        AppLogger.logInfo("DeviceProperties: currentCountry=%s", currentCountry);
                    }
                }
                //endregion

                if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    //region Home carrier
                    //region Sim operator
                    try {
                        // SIM properties are read only when the SIM state is READY. The SIM
                        // operator is split like the network operator; for example "12345" gives
                        // homeMcc 123 and homeMnc 45.
                        String simName = telephony.getSimOperator();
                        if (simName != null && simName.length() >= 3) {
                            Double homeMCC = Double.valueOf(simName.substring(0, 3));
                            if (!homeMCC.equals(propertyValues.get("homeMcc"))) {
                                propertyValues.put("homeMcc", homeMCC);
                                eventParams.putParam("homeMcc", homeMCC.doubleValue());
                                hasChanged = true;
                                AppLogger.logInfo("DeviceProperties: homeMcc=%.0f", homeMCC);
                            }
                            if (simName.length() > 3) {
                                Double homeMNC = Double.valueOf(simName.substring(3));
                                if (!homeMNC.equals(propertyValues.get("homeMnc"))) {
                                    propertyValues.put("homeMnc", homeMNC);
                                    eventParams.putParam("homeMnc", homeMNC.doubleValue());
                                    hasChanged = true;
                                    AppLogger.logInfo("DeviceProperties: homeMnc=%.0f", homeMNC);
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        AppLogger.logError(e, "SimOperator is null");
                    } catch (NumberFormatException e) {
                        AppLogger.logError(e, "Cannot parse SIM");
                    }
                    //endregion

                    String simName = telephony.getSimOperatorName();
                    if (!StringUtils.isEmpty(simName)) {
                        if (!simName.equals(propertyValues.get("homeCarrier"))) {
                            propertyValues.put("homeCarrier", simName);
                            eventParams.putParam("homeCarrier", simName);
                            hasChanged = true;
                            AppLogger.logInfo("DeviceProperties: homeCarrier=%s", simName);
                        }
                    }

                    // The SIM country ISO is stored and sent as returned, without upper-casing,
                    // unlike currentCountry.
                    String simCountryIso = telephony.getSimCountryIso();

                    if (!StringUtils.isEmpty(simCountryIso)) {
                        if (!simCountryIso.equals(propertyValues.get("homeCountry"))) {
                            propertyValues.put("homeCountry", simCountryIso);
                            eventParams.putParam("homeCountry", simCountryIso);
                            hasChanged = true;
                            AppLogger.logInfo("DeviceProperties: homeCountry=%s", simCountryIso);
                        }
                    }
                    //endregion
                }

                // region ID
                AdvertisingIdClient.Info advertisingInfo = fetchAdvertisingId();
                // Stays null when no advertising info was obtained, which maps to Unavailable.
                // Otherwise true maps to LimitAdTracking and false to AllowAdTracking.
                Boolean limitTrackingStatus = null;
                String advertisingId = null;
                if (advertisingInfo != null) {
                    advertisingId = advertisingInfo.getId();
                    limitTrackingStatus = advertisingInfo.isLimitAdTrackingEnabled();
                }
                TrackingEvents.DeviceProperties.AdTrackingStatus limitAdTrackingEnum;
                if (limitTrackingStatus == null) {
                    limitAdTrackingEnum = TrackingEvents.DeviceProperties.AdTrackingStatus.Unavailable;
                } else if (limitTrackingStatus) {
                    limitAdTrackingEnum = TrackingEvents.DeviceProperties.AdTrackingStatus.LimitAdTracking;
                } else {
                    limitAdTrackingEnum = TrackingEvents.DeviceProperties.AdTrackingStatus.AllowAdTracking;
                }

                // A non-empty id is sent whenever it differs from the last one stored.
                if (advertisingId != null && !advertisingId.isEmpty()) {
                    if (! advertisingId.equals(propertyValues.get("androidAdvertisingId"))) {
                        propertyValues.put("androidAdvertisingId", advertisingId);
                        eventParams.setAndroidAdvertisingId(advertisingId);
                        hasChanged = true;
                        AppLogger.logInfo("DeviceProperties: androidAdvertisingId=%s", advertisingId);
                    }
                } else {
                    // if we previously had a valid advertising ID but now failed to obtain it,
                    // then send a blank advertising ID.
                    // otherwise, do nothing since an error has already been logged by fetchAdvertisingId
                    if (!"".equals(propertyValues.get("androidAdvertisingId"))) {
                        // On the first run without an id the stored value is null, so an empty id
                        // is sent once. After that, further failures send nothing until a real id
                        // has been stored again.
                        propertyValues.put("androidAdvertisingId", "");
                        eventParams.setAndroidAdvertisingId("");
                        hasChanged = true;
                        AppLogger.logInfo("DeviceProperties: Failed to get androidAdvertisingId, sending empty string");
                    }
                }

                // The status is compared as the enum but sent as its string name.
                if (!limitAdTrackingEnum.equals(propertyValues.get("limitAdTrackingEnum"))) {
                    propertyValues.put("limitAdTrackingEnum", limitAdTrackingEnum);
                    eventParams.putParam("limitAdTracking", limitAdTrackingEnum.toString());
                    hasChanged = true;
                    AppLogger.logInfo("DeviceProperties: limitAdTracking=%s", limitAdTrackingEnum);
                }
                // endregion

                String androidId = Settings.Secure.getString(appContext.getContentResolver(),Settings.Secure. ANDROID_ID);

                // A null ANDROID_ID is skipped, but an empty one is still sent when it differs.
                if (androidId != null && !androidId.equals(propertyValues.get("androidId"))) {
                    propertyValues.put("androidId", androidId);
                    eventParams.putParam("androidId", androidId);
                    hasChanged = true;
                    AppLogger.logInfo("DeviceProperties: androidId=%s", androidId);
                }

                // browserAgent never changes, so it is sent only on the first collection, and
                // never when it is empty.
                if (!StringUtils.isEmpty(browserAgent)) {
                    if (!browserAgent.equals(propertyValues.get("browserUserAgent"))) {
                        propertyValues.put("browserUserAgent", browserAgent);
                        eventParams.putParam("browserUserAgent", browserAgent);
                        hasChanged = true;
                        AppLogger.logInfo("DeviceProperties: browserUserAgent=%s", browserAgent);
                    }
                }

                // All changed properties go out together in one event through loadAd; nothing is
                // sent when nothing changed.
                if (hasChanged) {
                    loadAd(eventParams);
                }
                // Clearing the guard lets the next collectDeviceProperties call start a new task.
                updateTask = null;
                return null;
            }
        }
    }

    /**
     * Base IP callback that only logs whether the IP is empty, never the IP itself. The install
     * listener and RegistrationIpListener call super.onComplete and then act on the IP; as an
     * inner class, it needs an AdsModel instance to be created.
     */
    public class PublicIpListener implements Platform.PublicIpCallback {
        @Override
        public void onComplete(String ipAddress) {
            AppLogger.logInfo("Attribution request public ip received which is " + (StringUtils.isEmpty(ipAddress) ? "" : "not ") + "empty");
        }
    }

    /**
     * requestAttributionInstall fills these fields before execute: the UTM values from
     * preferences, and originIp from the IP callback when it is non-empty.
     */
    private final class AttributionInstallTask extends AsyncTask<Void, Void, Boolean> {
        private String originIp;
        private String utmSource;
        private String utmCampaign;
        private String utmMedium;

        @Override
        protected Boolean doInBackground(final Void... params) {
            return sendInstallRequest();
        }

        /**
         * Runs on the main thread after the send. Only a true result marks the install done, but
         * the listener and task fields are cleared either way, so a later call can try again.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // if request has been sent, mark install done.
                Alaska.getSettings().markAttributionInstallDone();
            }
            publicIpListener = null;
            installTask = null;
        }

        /**
         * Send install request to Kochava Server
         * @return true is request is sent successfully
         */
        private Boolean sendInstallRequest() {
            // A null user agent is sent as an empty string, since device_ua is always put.
            String userAgent = AdsModel.this.userAgent == null ? "" : AdsModel.this.userAgent;
            String advertisingId = "";
            String limitAdTracking = "";
            String adTrackingEnabled = "";
            // Without advertising info, the id and both tracking strings stay empty, so
            // device_limit_tracking and adid are left out. Limited tracking gives
            // device_limit_tracking "1" and no adid; unlimited gives "0" plus the adid.
            AdvertisingIdClient.Info advertisingInfo = fetchAdvertisingId();
            if (advertisingInfo != null) {
                advertisingId = advertisingInfo.getId();

                if (advertisingInfo.isLimitAdTrackingEnabled()) {
                    adTrackingEnabled = "0";
                    limitAdTracking = "1";
                } else {
                    adTrackingEnabled = "1";
                    limitAdTracking = "0";
                }
            }

            // For example, model M and release R give "M-Android-R".
            String deviceVer = Build.MODEL + "-" + "Android" + "-" + Build.VERSION.RELEASE;

            // Build JSON object
            JSONObject body = new JSONObject();
            try {
                body.put("kochava_app_id", "YOUR_KOCHAVA_APP_ID");
                body.put("action", "install");

                // Start to fill data
                JSONObject data = new JSONObject();
                // limit ad tracking (not mandatory)
                if (!StringUtils.isEmpty(limitAdTracking)) {
                    data.put("device_limit_tracking", limitAdTracking);
                }
                // user agent (mandatory)
                data.put("device_ua", userAgent);

                // Attribution data
                JSONObject conversionData = new JSONObject();
                // conversion_data holds only the non-empty UTM values and is left out, with a
                // warning, when there are none.
                if (!StringUtils.isEmpty(utmCampaign)) {
                    conversionData.put("utm_campaign", utmCampaign);
                }
                if (!StringUtils.isEmpty(utmMedium)) {
                    conversionData.put("utm_medium", utmMedium);
                }
                if (!StringUtils.isEmpty(utmSource)) {
                    conversionData.put("utm_source", utmSource);
                }
                if (conversionData.length() != 0) {
                    data.put("conversion_data", conversionData);
                } else {
                    AppLogger.logWarning("Attribution install empty conversion_data");
                }

                if (!StringUtils.isEmpty(originIp)) {
                    data.put("origination_ip", originIp);
                } else {
                    AppLogger.logWarning("Attribution install empty origination_ip");
                }

                // device_ver
                data.put("device_ver", deviceVer);

                // device id
                JSONObject deviceIdObject = new JSONObject();
                // android_id is always put; adid is added only when an id exists and tracking is
                // allowed.
                deviceIdObject.put("android_id", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                if (!StringUtils.isEmpty(advertisingId) && !StringUtils.isEmpty(adTrackingEnabled)) {
                    if ("1".equals(adTrackingEnabled)) {
                        deviceIdObject.put("adid", advertisingId);
                    }
                }
                data.put("device_ids", deviceIdObject);
                body.put("data", data);
            } catch (JSONException e) {
                AppLogger.logError(e, "Attribution install JSONException");
                // A JSON failure returns false, so the install is not marked done.
                return false;
            }

            String bodyJson = body.toString();
            AppLogger.logDebug("Attribution install JSON=" + bodyJson);

            // Only the exceptions below set the result false; any HTTP status still counts as
            // sent, and the response code is read just for the log.
            Boolean result = true;
            URL url;
            try {
                url = new URL("https://control.kochava.com/track/json");
            } catch (MalformedURLException e) {
                AppLogger.logError(e, "Attribution install wrong URL format");
                return false;
            }

            HttpURLConnection conn = null;
            OutputStreamWriter outStream = null;

            try {
                conn = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set, to 60 seconds; writing and waiting for the
                // response use the connection's default timeouts.
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                // The body is written as UTF-8 through a buffered stream, and flush pushes it out
                // before getResponseCode waits for the answer.
                outStream = new OutputStreamWriter(new BufferedOutputStream(conn.getOutputStream(), 4092), "UTF-8");
                outStream.write(bodyJson);
                outStream.flush();

                AppLogger.logInfo("Attribution install Done " + conn.getResponseCode());
            } catch (SocketTimeoutException e) {
                AppLogger.logError(e, "Attribution install request timeout exception");
                result = false;
            } catch (IOException e) {
                AppLogger.logError(e, "Attribution install request IO exception");
                result = false;
            } catch (IllegalStateException e) {
                AppLogger.logError(e, "Attribution install request illegal exception");
                result = false;
            } finally {
                // The connection is disconnected before the writer is closed. An IOException on
                // close makes the method return false from the finally block, even after a
                // successful write.
                if (conn != null) {
                    conn.disconnect();
                }

                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        AppLogger.logError(e, "Attribution install request Cannot close outSteam");
                        return false;
                    }
                }
            }
            return result;
        }
    }

    /**
     * ipAddress is filled by RegistrationIpListener when its lookup returns an address. There is
     * no onPostExecute, so the model's fields are cleared on the background thread at the end of
     * the send.
     */
    public final class AttributionRegistrationTask extends AsyncTask<Void, Void, Void> {
        String ipAddress;
        /**
         * Sent as the event's newuser value.
         */
        public boolean newUser;
        /** The account's ad tracking setting when the main screen set the registration up. */
        public boolean adTrackingEnabled;

        @Override
        protected Void doInBackground(final Void... params) {
            return sendRegistrationEvent();
        }

        /**
         * Send registration request
         */
        private Void sendRegistrationEvent() {
            // Fetching advertising id
            String advertisingId = "";
            // "1" when ad tracking is not limited and "0" when it is; it stays empty without
            // advertising info.
            String trackingEnabled = "";
            AdvertisingIdClient.Info advertisingInfo = fetchAdvertisingId();
            if (advertisingInfo != null) {
                // gather advertising id from google API
                // "1" means tracking is allowed
                advertisingId = advertisingInfo.getId();
                if (advertisingInfo.isLimitAdTrackingEnabled()) {
                    trackingEnabled = "0";
                } else {
                    trackingEnabled = "1";
                }
            }

            // Build JSON object
            JSONObject body = new JSONObject();
            try {
                // get kochava appId from Kochava dashboard
                body.put("kochava_app_id", "YOUR_KOCHAVA_APP_ID");

                // Build event properties
                JSONObject eventJson = new JSONObject();
                // Put mandatory field here
                eventJson.put("event_name","registration");
                JSONObject eventData = new JSONObject();
                // event_data is sent as a string holding a one-element JSON array, for example
                // [{"newuser":true}], not as a nested array.
                eventData.put("newuser", newUser);
                // event_data is sent as a JSON array string
                JSONArray eventArray = new JSONArray();
                eventArray.put(eventData);
                eventJson.put("event_data", eventArray.toString());

                JSONObject deviceIdObject = new JSONObject();
                // use adid if available and put limit ad tracker, otherwise use androidid
                if (!StringUtils.isEmpty(advertisingId) && !StringUtils.isEmpty(trackingEnabled)) {
                    deviceIdObject.put("adid", advertisingId);
                    eventJson.put("advertiser_tracking_enabled", trackingEnabled);
                } else {
                    deviceIdObject.put("android_id", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                }
                body.put("device_id", deviceIdObject);

                // Put event JSON to the body's data
                JSONArray data = new JSONArray();
                data.put(eventJson);

                // Put data JSON to the body
                body.put("data", data);
                // Put user's ip address
                if (!StringUtils.isEmpty(ipAddress)) {
                    body.put("ip_address", ipAddress);
                }
            } catch (JSONException e) {
                AppLogger.logError(e, "Attribution Registration JSONException");
                return null;
            }

            // convert body json to string
            String bodyJson = body.toString();
            // Logs only the new-user flag; the install request logs its full JSON body at debug
            // level instead.
            AppLogger.logInfo("Attribution Registration isNewUser " + newUser);

            URL url;
            try {
                url = new URL("https://ads-control.example/v1/cpi/event");
            } catch (MalformedURLException e) {
                AppLogger.logError(e, "Attribution Registration wrong URL format");
                return null;
            }

            HttpURLConnection conn = null;
            OutputStreamWriter outStream = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                outStream = new OutputStreamWriter(new BufferedOutputStream(conn.getOutputStream(), 4092), "UTF-8");
                outStream.write(bodyJson);
                outStream.flush();

                // Failures are only logged; the send is not retried and nothing is returned to the
                // caller.
                AppLogger.logInfo("Attribution Registration Done " + conn.getResponseCode());
            } catch (SocketTimeoutException e) {
                AppLogger.logError(e, "Attribution Registration request timeout exception");
            } catch (IOException e) {
                AppLogger.logError(e, "Attribution Registration request IO exception");
            } catch (IllegalStateException e) {
                AppLogger.logError(e, "Attribution Registration request illegal exception");
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }

                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        AppLogger.logError(e, "Attribution Registration request Cannot close outSteam");
                    }
                }
            }

            // Both fields are reset after each attempt that reached the connection code.
            ipCallback = null;
            registrationTask = null;
            return null;
        }
    }

    /**
     * Empty subclass through which this class calls the static factories it inherits from
     * TrackingEvents, such as newRequestListChange and newHideAd.
     */
    public static final class DefaultAd extends TrackingEvents {
    }

    //region The ads channel and requests under the names the screens give them

    /** The events of the ads channel: requesters add their listeners there. */
    public static final class ChannelEvents {
        /**
         * Both fields hold the same API client passed to the constructor.
         */
        public final AdApiClient eventDispatcher;
        public final AdApiClient listeners;

        ChannelEvents(AdApiClient client) {
            eventDispatcher = client;
            listeners = client;
        }
    }

    /**
     * Both names hold the one ChannelEvents made in the constructor.
     */
    public final ChannelEvents deviceState;
    public final ChannelEvents messageBus;

    /** The recorder of ad actions (the same as adStore). */
    public final AdActionRecorder adTracker;

    /**
     * The ad of this id: while the service has not answered, an ad in state MAYBE; when the service
     * does not hold it, an ad in state NO.
     */
    public final SponsoredAd getAd(String adId) {
        // fetchAd returning null gives a placeholder ad in state MAYBE, and a TaskException gives
        // one in state NO. The placeholder uses the id as both adId and key.
        SponsoredAd ad;
        TriState state = TriState.MAYBE;
        try {
            ad = fetchAd(adId);
        } catch (TaskException e) {
            ad = null;
            state = TriState.NO;
        }
        if (ad == null) {
            ad = new SponsoredAd();
            ad.adId = adId;
            ad.key = adId;
            ad.state = state;
        }
        return ad;
    }

    /**
     * Drops the feed's ad slots, so the next feed build asks for post ads again: the client ads
     * lose their positions. With clearCache the cached ads are forgotten too.
     */
    public final void resetAds(boolean clearCache) {
        // Clearing postAdsRef makes the next getPostAds issue a new request. Each client ad's
        // expiresAt goes back to 0, the value insertAtOpportunity treats as unordered in the chat
        // list.
        postAdsRef = new WeakReference<QueryResult<SponsoredAd>>(null);
        List<AdItem> items = clientAds.get();
        for (int i = 0; i < items.size(); i++) {
            AdItem item = items.get(i);
            item.expiresAt = 0;
            clientAds.set(i, item);
        }
        // clearCache also drops cachedAds and calls clearAds(false), which deletes each ad's files
        // and empties clientAds but leaves the ads cache directories themselves in place.
        if (clearCache) {
            cachedAds = new WeakReference<Result<List<SponsoredAd>>>(null);
            clearAds(false);
        }
    }

    /**
     * Positions the next chat list ad now, with force even while the chat list is on screen (the
     * chat list's ads monitor forces it); true when one was handed over (the list then waits for
     * the core's answer on its position).
     */
    public final boolean carryForwardAds(boolean force) {
        return canPrefetch(force);
    }

    /** The main screen is back: the ads' work paused meanwhile starts again. */
    public final void resume() {
        // Unpauses post ads, then lets the prefetcher reschedule its cool-off timer.
        setPaused(false);
        prefetcher.rescheduleCoolOffTimer();
    }

    /** The feed is paused (its tab hidden): no new post ads are asked for meanwhile. */
    public final void setPaused(boolean paused) {
        // Stored in the static AdConfigs.postAdsPaused, so the flag is shared by every model
        // instance.
        AdConfigs.postAdsPaused = paused;
    }

    /** How many ads the chat list holds (the ad UI settings' "maxChatListAds", 1 by default). */
    public static int getMaxChatListAds() {
        AdSetting uiSettings = Alaska.getAdsModel().getGlobalConfig("adUISettings");
        // Reads settings through Alaska.getAdsModel, not this instance, and raises any configured
        // value below 1 to 1. For example, 0 gives 1 and 3 gives 3.
        return uiSettings.state == TriState.YES ? Math.max(1, uiSettings.getJson().optInt("maxChatListAds", 1)) : 1;
    }

    /** Lets the client ad's payload go: the network's ad is destroyed and its files deleted. */
    public static void releaseClientAd(AdItem clientAd) {
        // Unlike removeClientAd, this neither starts a cool-off nor releases a Facebook payload,
        // and it leaves the item in any list that holds it.
        if (clientAd.payload instanceof InMobiStrandAd) {
            ((InMobiStrandAd) clientAd.payload).destroy();
        }
        deleteAdFiles(clientAd);
    }

    /** The user tapped the ad's button: the ad opens as its kind says (its page or its channel). */
    public final void handleAdClick(Activity activity, SponsoredAd ad) {
        // Always opens in the Banner context.
        AdConfigs.openAd(ad, TrackingEvents.TrackAd.AdContext.Banner, activity, 0);
    }

    //endregion
}
