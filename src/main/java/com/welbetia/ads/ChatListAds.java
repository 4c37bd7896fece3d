package com.welbetia.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.AdSetting;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Schedules, positions and requests chat list ads, and keeps a persisted cool off period during
 * which no ads are positioned or requested. Background AsyncTasks read onChatListScreen and the
 * coolOff flag, which change on the main thread, so those values are re-read at several steps
 * instead of cached.
 */
public final class ChatListAds {

    private Context context;
    public AdRequestMediator adsMediator;
    /** True while the chat list is on screen. */
    public boolean onChatListScreen = false;
    PositionAdsTask positionTask;
    PrefetchAdsTask prefetchTask;
    private RequestAdsTask requestTask;

    public ObservableValue<Boolean> coolOff = new ObservableValue<>(false);

    // The timer that implements the cool off.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String lastAdId;

    /** Time stamp when the Cool off timer expires in millis. */
    public long coolOffEndMillis;

    public ChatListAds(Context context){
        this.context = context;
        // Only the stored end time is loaded here; the timer and the coolOff flag stay as they are
        // until rescheduleCoolOffTimer runs.
        coolOffEndMillis = Alaska.getPreferences().getCoolOffEndMillis();
    }

    /**
     * Starts a new cool off period.
     */
    public final void startCoolOff() {
        final long now = System.currentTimeMillis();

        final AdSetting adUISettings = Alaska.getAdsModel().getSetting("adUISettings");
        final long coolOffMillis;
        // MAYBE means the ad UI settings have not arrived yet, so the fixed 600 second default
        // applies.
        if (adUISettings.state == TriState.MAYBE) {
            AppLogger.logWarning("ChatList ads: The ads ui settings are not ready yet using the default cool off %d sec",
                    600);

            coolOffMillis = 600 * 1000L;
        } else {
            final int coolOffDuration = adUISettings.getJson().optInt("chatListCoolOffInSec", 600);
            // Seconds to millis, e.g. 600 becomes 600000.
            coolOffMillis = coolOffDuration * 1000;
        }

        // The end time is absolute wall-clock time, so it survives a restart through the stored
        // preference.
        coolOffEndMillis = now + coolOffMillis;

        // persist the new cool Off
        Alaska.getPreferences().setCoolOffEndMillis(coolOffEndMillis);

        rescheduleCoolOffTimer();
    }

    /**
     * Invokes the pre-fetch for chat list ads.
     */
    public final void prefetchChatListAds() {
        AppLogger.logDebug("Prefetch chatlist ads");

        // Check if there is a refresh in progress
        if(refreshAction.active) {
            AppLogger.logDebug("A prefetch for ChatList ads is already in progress.");
            return;
        }

        refreshAction.start();
    }


    /**
     * Invoke this method to request for chat list ads.
     */
    final void prefetchAds() {
        if(prefetchAction.active){
            AppLogger.logDebug("Prefetch ChatList ads - a request for pre-fetching ads already in progress");
            return;
        }

        prefetchAction.start();
    }

    /**
     * Returns true when an ad was handed over for positioning, or the same ad is already on its
     * way; false when nothing was placed. This runs on a background thread from PositionAdsTask.
     */
    public final boolean positionAds(boolean requestWhenNoAd) {
        // Make sure global params are ready
        if (!Alaska.getAdsModel().isChatListAdsReady()) {
            AppLogger.logDebug("Position ChatList Ads: the required global values are not ready yet.");
            return false;
        }

        // Do not insert any ads if chat list is on screen.
        if (!requestWhenNoAd && onChatListScreen) {
            AppLogger.logDebug("Position ChatList Ads: chat list is on screen so can't position right now.");
            return false;
        }

        final int chatListSize = Alaska.getMainModel().getChatCount();

        // The cool off period is still in effect
        if (Alaska.getAdsModel().prefetcher.coolOff.get().booleanValue()) {
            AppLogger.logDebug("Position ChatList ads: CoolOff period is not expired. Not going to insert Ads in ChatList");
            return false;
        }

        final int minChatsRequired = Alaska.getAdsModel().getMinChatsRequired();
        final int chatFreq = Alaska.getAdsModel().getChatFreq();

        // Only one chat list ad is supported
        Alaska.getAdsModel();
        AdsModel.getMaxChatListAds();
        final int maxChatListAds = 1;
        final int firstChatListInsertPos = Alaska.getAdsModel().getFirstChatListInsertPos();

        // Plus one for pinned chat
        final int adjustedInsertPos = firstChatListInsertPos <= 1 && Alaska.getMainModel().hasPinnedChat() ?
                firstChatListInsertPos + 1 : firstChatListInsertPos;

        AppLogger.logDebug("Position ChatList ads: chatFreq=%d, minChatsRequired=%d, " +
                        "maxChatListAds=%d, firstChatListInsertPos=%d, chats size=%d",
                chatFreq, minChatsRequired, maxChatListAds, adjustedInsertPos, chatListSize);

        if (chatListSize < minChatsRequired) {
            AppLogger.logDebug("Position ChatList ads: The active chats are less then %d. Not going to insert Ads in ChatList.",
                    minChatsRequired);
            return false;
        }

        // Ads will be inserted starting at the spot determined by adjustedInsertPos, one ad per spot.
        // The next spot comes 'chatFreq' chat entries later.
        //i.e.
        //maxChatListAds = 2
        //adjustedInsertPos = 3
        //chatFreq = 2
        // ==> The ad will be inserted into position=3; then the next one at position=3+2=5;

        // The next available ad is the one we should position
        SponsoredAd nextAd = AdConfigs.getFirstAd(Alaska.getAdsModel().getChatListAds().get());

        // Skip if this ad is already being positioned.
        if (nextAd != null && nextAd.adId.equals(lastAdId)) {
            AppLogger.logDebug("Position ChatList ads - ChatListInsertAdsMonitor: We are trying to position the same ad.");
            return true;
        }

        int maxValidAds = 1;

        // if this spot is not yet used, it is reserved for just one ad.
        if (chatListSize >= adjustedInsertPos + chatFreq - 1) {
            // .. but if we have enough chats entries, we may have a second.
            maxValidAds = (chatListSize - adjustedInsertPos + 1) / chatFreq;

            // capping to what is seeked
            maxValidAds = Math.max(0, maxValidAds) + 1;
            maxValidAds = Math.min(maxChatListAds, maxValidAds);
        }

        AppLogger.logDebug("Position ChatList ads: The max number of ads expected to be inserted in chats list: " + maxValidAds);

        // initially mark all positions as missing
        final boolean[] missing = new boolean[maxValidAds];
        Arrays.fill(missing, true);

        // check server results

        final long now = System.currentTimeMillis() / 1000L;

        // loop over the prefetched server ads
        for (SponsoredAd ad : Alaska.getAdsModel().getChatListAds().get()) {
            final long orderingIndex = AdConfigs.getOrderingIndex(ad);

            // The cool off period is still in effect
            if (Alaska.getAdsModel().prefetcher.coolOff.get().booleanValue()) {
                AppLogger.logDebug("Position ChatList ads: CoolOff period is not expired. " +
                        "Not going to check if is any missing ads in ChatList");
                return false;
            }

            // If this advertisement has an ordering index in the spots we need ...
            if (orderingIndex > 0 && orderingIndex <= maxValidAds) {

                // An expired ad with a replacement ready gives its slot to nextAd. Only one swap
                // happens per call.
                if (ad.expiresAt < now && nextAd != null) {

                    // remove this ad from server lists
                    AdConfigs.removeServerAd(ad.adId);
                    Alaska.getAdsModel().removePrepositionedAd(ad.adId);

                    // place is reused by the next ad
                    Alaska.getAdsModel().positionChatListAd(nextAd, Long.toString(orderingIndex), onChatListScreen);
                    lastAdId = nextAd.adId;

                    // realistically speaking we can not consider the other spots until this one is fixed
                    AppLogger.logDebug("Position ChatList ads - The ad %s is expired, wait to be swapped with ad %s",
                            ad.adId, nextAd.adId);
                    return true;
                }

                // Detect and remove any dead ad which can block any future ones
                if (ad.expiresAt < now && !ad.rendered && !onChatListScreen) {
                    AppLogger.logDebug("Position ChatList ads - The ad %s is expired and not rendered yet. And we are not on chat list screen. It is ok to remove the ad.",
                            ad.adId);

                    // remove this ad from server lists
                    AdConfigs.removeServerAd(ad.adId);
                    Alaska.getAdsModel().removePrepositionedAd(ad.adId);

                    // the spot will remain missing
                    continue;
                }

                // An expired ad with no replacement keeps its slot, so the user is not left with
                // an empty gap.
                if (ad.expiresAt < now) {
                    AppLogger.logDebug("Position ChatList ads - The ad %s is expired, but there is no prefetched ad to be swapped with",
                            ad.adId);
                }

                // mark this spot as used by this ad.
                missing[((int) orderingIndex) - 1] = false;
            }
        }

        // check client ads
        for (AdItem clientAd : Alaska.getAdsModel().chatListClientAds.get()) {
            // For client ads the slot number is kept in expiresAt; only values from 1 to
            // maxValidAds mark a slot as used.
            if (clientAd.expiresAt > 0 && clientAd.expiresAt <= maxValidAds) {
                missing[((int) clientAd.expiresAt) - 1] = false;
            }
        }

        // Find an available orderingIndex
        for (int i = 1; i <= missing.length; i++) {
            if (!missing[i - 1]) {
                continue;
            }

            AppLogger.logDebug("Position ChatList ads - ChatListInsertAdsMonitor: Find an available orderingIndex at %d", i);

            // The cool off period is still in effect
            if (Alaska.getAdsModel().prefetcher.coolOff.get().booleanValue()) {
                AppLogger.logDebug("Position ChatList ads: CoolOff period is not expired. " +
                        "Not going to position the ads in ChatList at orderingIndex %d", i);
                return false;
            }

            // one of the spots that needs a filled
            if (i <= maxValidAds) {
                // We have a candidate and it is allowed in this spot
                if (nextAd != null) {
                    AppLogger.logDebug("Position ChatList ads - ChatListInsertAdsMonitor: Set ordering index of ad %s to %d",
                            nextAd.adId, i);
                    Alaska.getAdsModel().positionChatListAd(nextAd, Long.toString(i), onChatListScreen);
                    lastAdId = nextAd.adId;

                    // The ad has been handed over; the core still has to position it
                    AppLogger.logDebug("Position ChatList ads - ChatListInsertAdsMonitor waiting for core to position ad %s.",
                            nextAd.adId);
                    return true;
                }

                // Insert the ad at the specific insert opportunity
                final boolean inserted = Alaska.getAdsModel().insertAtOpportunity(i);

                if (!inserted) {
                    AppLogger.logDebug("Position ChatList ads - ChatListInsertAdsMonitor: No add find in cache to insert");
                }
            }
            // else, our portion of the puzzle is done
        }

        return false;
    }

    public final TaskRunner refreshAction = new TaskRunner() {
        // Returns false while the prerequisites are not ready, and true once the work is started
        // or ads are disabled.
        @Override
        protected boolean runUntilTrue() throws TaskException {
            // Make sure everything we need is already loaded first before refresh.

            if(!Alaska.getAdsModel().isChatListAdsReady()){
                AppLogger.logDebug("Refresh ChatList ads - refresh ads chat list, " +
                        "The chat list ads are not ready yet. Waiting...");
                return false;
            }


            if(!Alaska.getAdsModel().isChatListAdsEnabled()){
                AppLogger.logDebug("Refresh ChatList ads - Chat list ads are not enable. " +
                        "Not going to refresh ChatList ads");
                return true;
            }

            if(Alaska.getMainNativeModel().getStatus().isReady() || Alaska.getMainModel().getConversations().isPending()){
                AppLogger.logDebug("Refresh ChatList ads - pre-fetch chatList ads: " +
                        "The conversation lists are not ready yet. Waiting...");
                return false;
            }


            // We can now position the ads based on the current backend list.
            if(positionTask != null && positionTask.getStatus() != AsyncTask.Status.FINISHED){
                AppLogger.logDebug("Position ChatList ads - positioning of chat list ads is already in progress.");
            }else {
                positionTask = new PositionAdsTask();
                positionTask.execute();
            }

            // After PrefetchAdsTask finishes, its onPostExecute sends the batch request, so a
            // running one is not duplicated.
            if(prefetchTask!=null && prefetchTask.getStatus() != AsyncTask.Status.FINISHED){
                AppLogger.logDebug("Refresh ChatList ads - A refresh for ChatListAds is already in progress.");
                return true;
            }

            prefetchTask = new PrefetchAdsTask();
            prefetchTask.execute();

            return true;
        }
    };

    private final class PrefetchAdsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] objects) {
            // clear any expired ads from the cache
            Alaska.getAdsModel().loadAd(new AdRequestBuilder.TrackingEvents.ClearExpiredAds());

            // release and drop the client ads stamped more than a day ago
            final AdsModel adsManager = Alaska.getAdsModel();
            final List<AdItem> toBeReleased = new ArrayList<AdItem>();
            final long now = System.currentTimeMillis();
            // Matching items are collected first and removed in a second pass, so
            // chatListClientAds is not changed while getAll() is being iterated. Example: an ad
            // stamped two days ago satisfies timestamp + 86400000 <= now.
            for (AdItem clientAd : adsManager.chatListClientAds.get()) {
                if (clientAd.createdAt + 86400000L <= now) {
                    toBeReleased.add(clientAd);
                }
            }

            for (AdItem clientAd : toBeReleased) {
                if (clientAd.payload instanceof com.facebook.ads.NativeAd) {
                    final com.facebook.ads.NativeAd facebookAd = (com.facebook.ads.NativeAd) clientAd.payload;
                    facebookAd.setAdListener(null);
                    facebookAd.setOnTouchListener(null);
                    facebookAd.destroy();
                }
                AdsModel.releaseClientAd(clientAd);
                adsManager.chatListClientAds.remove(clientAd);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            // There was a cancel request
            if(isCancelled()){
                AppLogger.logDebug("Request ChatList Ads - not going to request batch of chatList ads." +
                        "The PrefetchChatListAdsAsyncTask has been canceled");
                return;
            }

            if (!Alaska.getAdsModel().isChatListAdsEnabled()) {
                AppLogger.logDebug("Refresh ChatList ads - refresh ads chat list. " +
                        "The chat list ads are not enabled. Not going to request ChatListAds");
                return;
            }

            ensureAdsMediator();

            // Check if there is a request in progress.
            if (Alaska.getAdsModel().isChatListAdsEnabled() && !Alaska.getAdsModel().prefetcher.coolOff.get().booleanValue()) {
                // Only one RequestAdsTask at a time; a new one is started only after the previous
                // has FINISHED.
                if (requestTask == null ||
                        requestTask.getStatus() == AsyncTask.Status.FINISHED) {
                    requestTask = new RequestAdsTask(true);
                    requestTask.execute();
                }
            }
        }
    }

    /**
     * Same steps as refreshAction, without the cache cleanup; it requests straight away as a
     * prefetch.
     */
    public TaskRunner prefetchAction = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            if(!Alaska.getAdsModel().isChatListAdsReady()){
                AppLogger.logDebug("Refresh ChatList ads - pre-fetch chatList ads: " +
                        "The chat list ads are not ready yet. Waiting...");
                return false;
            }

            // Make sure the refresh action is allowed. we need to check that the ads are allowed
            if(!Alaska.getAdsModel().isChatListAdsEnabled()){
                AppLogger.logDebug("Refresh ChatList ads - pre-fetch chatList ads: " +
                        "Chat list ads are not enabled. Not going to refresh ChatList ads");
                return true;
            }

            if(Alaska.getMainNativeModel().getStatus().isReady() || Alaska.getMainModel().getConversations().isPending()){
                AppLogger.logDebug("Refresh ChatList ads - pre-fetch chatList ads: " +
                        "The conversation lists are not ready yet. Waiting...");
                return false;
            }


            // We can now position the ads based on the current backend list.
            if(positionTask != null && positionTask.getStatus() != AsyncTask.Status.FINISHED){
                AppLogger.logDebug("Position ChatList ads - positioning of chat list ads is already in progress.");
            }else {
                positionTask = new PositionAdsTask();
                positionTask.execute();
            }

            ensureAdsMediator();

            // Check if there is a request in progress.
            if (Alaska.getAdsModel().isChatListAdsEnabled() && !Alaska.getAdsModel().prefetcher.coolOff.get().booleanValue()) {
                if(requestTask == null || requestTask.getStatus() == AsyncTask.Status.FINISHED){
                    requestTask = new RequestAdsTask(true);
                    requestTask.execute();
                }
            }

            return true;
        }
    };

    /**
     * Same as prefetchAction, without positioning, and the request is marked as not a prefetch.
     */
    public TaskRunner fetchAction = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            if(!Alaska.getAdsModel().isChatListAdsReady()){
                AppLogger.logDebug("Refresh ChatList ads - fetch chatList ads: " +
                        "The chat list ads are not ready yet. Waiting...");
                return false;
            }

            // Make sure the refresh action is allowed. we need to check that the ads are allowed
            if(!Alaska.getAdsModel().isChatListAdsEnabled()){
                AppLogger.logDebug("Refresh ChatList ads - fetch chatList ads: " +
                        " Chat list ads are not enabled. Not going to fetch ChatList ads");
                return true;
            }

            if(Alaska.getMainNativeModel().getStatus().isReady() || Alaska.getMainModel().getConversations().isPending()){
                AppLogger.logDebug("Refresh ChatList ads - fetch chatList ads: " +
                        "The conversation lists are not ready yet. Waiting...");
                return false;
            }

            ensureAdsMediator();

            // Check if there is a request in progress.
            if (Alaska.getAdsModel().isChatListAdsEnabled() && !Alaska.getAdsModel().prefetcher.coolOff.get().booleanValue()) {
                if(requestTask == null || requestTask.getStatus() == AsyncTask.Status.FINISHED){
                    requestTask = new RequestAdsTask(false);
                    requestTask.execute();
                }
            }

            return true;
        }
    };

    /**
     * Positions the chat list ads in the background.
     */
    private final class PositionAdsTask extends AsyncTask<Object, Object, Object> {
        /**
         * Never set to true, so this task never positions ads while the chat list is on screen.
         */
        private boolean force = false;

        @Override
        protected Object doInBackground(Object[] objects) {
            positionAds(force);
            return null;
        }
    }

    private final class RequestAdsTask extends AsyncTask<Object, Object, Object> {

        /**
         * May be switched to true in doInBackground; onPostExecute reads the updated value when it
         * sends the request.
         */
        private boolean prefetch;
        @Override
        protected Object doInBackground(Object[] objects) {
            AppLogger.logDebug("Request ChatList Ads - Run ChatListAdsBatchRequestAsyncTask prefetch=%b", prefetch);

            // Checking cool off
            if (coolOff.get().booleanValue()) {
                AppLogger.logDebug("Request ChatList Ads - not going to request batch of ads, " +
                        "the colloff is not expired");
                return 0;
            }

            // Checking arguments and conversations
            if (onChatListScreen && Alaska.getAdsModel().isChatListAdsReady()) {
                final AdSetting adUISettings = Alaska.getAdsModel().getSetting("adUISettings");
                final int chatFreq = adUISettings.getJson().optInt("chatFreq", 4);
                final int minChatsRequired = adUISettings.getJson().optInt("minChatsRequired", 1);
                final int firstChatListInsertPos = adUISettings.getJson().optInt("firstChatListInsertPos", 2);
                final int chatListSize = Alaska.getMainModel().getChatCount();
                if(chatListSize < minChatsRequired){
                    removeAds(0);
                }else{
                    // Plus one for pinned chat
                    final int adjustedInsertPos = Alaska.getMainModel().hasPinnedChat() ?
                            firstChatListInsertPos + 1 : firstChatListInsertPos;

                    final int maxRenderedCount = chatListSize >= adjustedInsertPos + chatFreq - 1 ?
                            Math.min(1, Math.max(0, (chatListSize - adjustedInsertPos + 1) / chatFreq) + 1)
                            : 1;

                    removeAds(maxRenderedCount);
                }
            }

            if(!Alaska.getAdsModel().isChatListAdsReady()){
                AppLogger.logDebug("Request ChatList Ads - not going to request batch of ads, " +
                        "the global ads parameters and lists are not ready");
                return 0;
            }

            if(!Alaska.getAdsModel().isChatListAdsEnabled()){
                AppLogger.logDebug("Request ChatList Ads - not going to request batch of ad, " +
                        "ads are not allowed.");
                return 0;
            }

            final int chatFreq = Alaska.getAdsModel().getChatFreq();
            final int minChatsRequired = Alaska.getAdsModel().getMinChatsRequired();
            final int chatListSize = Alaska.getMainModel().getChatCount();
            if(chatListSize < minChatsRequired){
                AppLogger.logDebug("Request ChatList Ads - not going to request batch of ad, " +
                        "the chat opened are less than %d", minChatsRequired);
                return 0;
            }

            // Only one chat list ad is supported
            Alaska.getAdsModel();
            AdsModel.getMaxChatListAds();
            final int maxChatListAds = 1;
            final int adjustedInsertPos = Alaska.getAdsModel().getAdjustedInsertPos(chatListSize);

            // Plus one for pinned chat
            final int firstChatListInsertPos = adjustedInsertPos <= 1 &&
                    Alaska.getMainModel().hasPinnedChat() ? adjustedInsertPos + 1 : adjustedInsertPos;

            AppLogger.logDebug("Request ChatList Ads - chatFreq=%d, minChatsRequired=%d, " +
                            "maxChatListAds=%d, firstChatListInsertPos=%d, chats size= %d",
                    chatFreq, minChatsRequired, maxChatListAds, firstChatListInsertPos, chatListSize);

            // Same slot formula as positionAds, capped at one ad.
            final int maxRenderedCount = chatListSize >= firstChatListInsertPos + chatFreq - 1 ?
                    Math.min(maxChatListAds, Math.max(0, (chatListSize - firstChatListInsertPos + 1) / chatFreq) + 1) : 1;

            int validRenderedCount = 0;
            int renderedCount = 0;
            final QueryResult chatAdsResult = Alaska.getAdsModel().getChatListAds();
            AppLogger.logDebug("Request ChatList Ads - number of server ads is %d and clientAd = %d",
                    ((List) chatAdsResult.get()).size(), Alaska.getAdsModel().chatListClientAds.get().size());
            for (SponsoredAd ad : (List<SponsoredAd>) chatAdsResult.get()) {

                final long orderingIndex = AdConfigs.getOrderingIndex(ad);

                // Unlike positionAds, ads with orderingIndex 0 or below also count as valid here.
                if (orderingIndex <= maxRenderedCount) {
                    //server ads
                    AppLogger.logDebug("Request ChatList Ads - ready to be used ad %s with orderingIndex=%d",
                            ad.adId, AdConfigs.getOrderingIndex(ad));
                    if (ad.rendered) {
                        renderedCount++;
                    }

                    validRenderedCount++;
                }
            }

            // client ads
            for (AdItem clientAd : Alaska.getAdsModel().chatListClientAds.get()) {
                if (clientAd.expiresAt <= maxRenderedCount) {
                    if (clientAd.viewed) {
                        renderedCount++;
                    }

                    validRenderedCount++;
                }
            }

            // Slots still without an ad. This goes negative when more ads are valid than expected,
            // e.g. 1 expected and 3 valid gives -2.
            final int batchSize = maxRenderedCount - validRenderedCount;
            AppLogger.logDebug("Request ChatList Ads - ChatListAdsBatchRequestAsyncTask: " +
                            "the number of ads missing from chat list: %d; valid rendered ads: %d",
                    batchSize, renderedCount);

            int numAdsNeeded = batchSize;
            if (batchSize > 0) {
                // In prefetch mode, ads already rendered are also replaced, so fresh ones are
                // ready.
                if (prefetch) {
                    numAdsNeeded += renderedCount;
                }
            } else if (renderedCount > 0) {
                prefetch = true;
                numAdsNeeded += renderedCount;

                AppLogger.logDebug("Request ChatList Ads - rendered ads =%d. Prefetch.", renderedCount);
            }

            if (numAdsNeeded <= 0) {
                final String s = "Request ChatList Ads - not going to request batch of ads. The size of server ads: "
                        + ((List) chatAdsResult.get()).size() + "; client ads: " + Alaska.getAdsModel().chatListClientAds.get().size()
                        + "; valid ads: " + validRenderedCount
                        + "; rendered ads: " + renderedCount + "; expected ads: " + maxRenderedCount
                        + "; missing ads: " + numAdsNeeded;

                AppLogger.logDebug(s);
            }

            return numAdsNeeded;
        }

        @Override
        protected void onPostExecute(Object o) {
            Integer numAdsNeeded = (Integer) o;
            // There was a cancel request
            if(isCancelled()){
                AppLogger.logDebug("Request ChatList Ads - not going to request batch of chatList ads." +
                        "The ChatListAdsBatchRequestAsyncTask has been canceled");
                return;
            }

            // Cool off is checked again on the main thread, since it may have started after
            // doInBackground checked it.
            if (numAdsNeeded > 0) {
                if (Alaska.getAdsModel().prefetcher.coolOff.get().booleanValue()) {
                    AppLogger.logDebug("Request ChatList Ads - not going to request batch of chatList ads. " +
                            "The ChatList ads are in cooloff mode");
                    return;
                }

                // Without a mediator the request is dropped; the ensureAdsMediator call before
                // each RequestAdsTask normally creates it.
                if (adsMediator != null) {
                    adsMediator.requestAd(numAdsNeeded, prefetch);
                    AppLogger.logInfo("Request ChatList Ads - request sent with batchSize=%d", numAdsNeeded);
                } else {
                    AppLogger.logError("Request ChatList Ads - The request ads mediator should not be null; Not able to request ChatList ads.");
                }
            }
        }

        public RequestAdsTask(boolean prefetch){
            this.prefetch = prefetch;
        }
    }

    /**
     * Removes rendered server ads and viewed client ads whose slot is past maxRenderedCount. With
     * 0, every rendered or viewed ad goes.
     */
    static void removeAds(int maxRenderedCount){
        final List<SponsoredAd> orderedServerAd = AdConfigs.filterServerAds(
                Alaska.getAdsModel().getChatListAds().get(), maxRenderedCount);

        final List<AdItem> orderedClientAd = AdConfigs.filterClientAds(
                Alaska.getAdsModel().chatListClientAds.get(), maxRenderedCount);

        final int totalSize = Alaska.getAdsModel().getChatListAds().get().size();
        final int totalClientSize = Alaska.getAdsModel().chatListClientAds.get().size();
        final int orderedServerSize = orderedServerAd.size();
        final int orderedClientSize = orderedClientAd.size();

        AppLogger.logDebug("Remove chat list ads - remove chat list ads : " +
                        "Total server ads size list is %d; total client size list is %d; ordered server ads size %s; ordered " +
                        "clientAds size %d ",
                totalSize, totalClientSize, orderedServerSize, orderedClientSize);

        // Nothing changes when neither filter returns an ad.
        if(orderedServerSize + orderedClientSize == 0){
            return;
        }

        // Server ads
        final List<String> toBeDeleted = new ArrayList<String>();
        // Server ads are checked from the full result list, while client ads below are taken only
        // from the filtered list.
        for (SponsoredAd ad : Alaska.getAdsModel().getChatListAds().get()) {

            final long orderingIndex = AdConfigs.getOrderingIndex(ad);

            if(ad.rendered && orderingIndex > maxRenderedCount){
                AppLogger.logDebug("Remove chat list ads -  Added to delete vector ad=" + ad.adId + " with orderingIndex:" + AdConfigs.getOrderingIndex(ad));
                toBeDeleted.add(ad.adId);
            }
        }

        AdConfigs.deleteAds(toBeDeleted);

        toBeDeleted.clear();

        // Client ads
        final List<AdItem> toBeDeletedClientAds = new ArrayList<AdItem>();
        for(AdItem clientAd : orderedClientAd){
            if(clientAd.viewed && clientAd.expiresAt > maxRenderedCount){
                toBeDeletedClientAds.add(clientAd);
            }
        }

        // Removal happens after the loop, so orderedClientAd is not changed while it is being
        // iterated.
        for(AdItem deletingClientAd : toBeDeletedClientAds){
            Alaska.getAdsModel().removeClientAd(deletingClientAd);
        }

    }

    /**
     * Creates the mediator once and then reuses it; startMonitoring is called on every call.
     */
    public final void ensureAdsMediator() {
        if (adsMediator == null) {
            adsMediator = new AdRequestMediator(context, null, null, 0L, AdRequestMediator.RequestType.CHAT_LIST);
        }
        adsMediator.startMonitoring();
    }

    /**
     * Posted on the main looper; it checks again instead of assuming the cool off has ended.
     */
    private final Runnable coolOffExpiredCallback = new Runnable() {
        @Override
        public final void run() {
            AppLogger.logDebug("ChatList ads - onChatListCoolOffExpired");
            rescheduleCoolOffTimer();
        }
    };

    /**
     * Applies coolOffEndMillis. While the end is still ahead, one callback waits for it; once
     * reached, the flag is cleared and a prefetch starts.
     */
    public final void rescheduleCoolOffTimer() {
        // Time left until the cool off ends.
        final long delay = coolOffEndMillis - System.currentTimeMillis();

        if ( delay > 0) {
            // The timer is still running. reschedule.
            handler.removeCallbacks(coolOffExpiredCallback);
            handler.postDelayed(coolOffExpiredCallback, delay);

            // notifies cool off
            coolOff.set(true);

            AppLogger.logDebug("ChatList ads - rescheduleCoolOffTimer  delay=%d", delay);
        } else {
            // A delay of 0 or less, including an end time of 0 from fresh preferences, means no
            // cool off.
            cancelCoolOffTimer();

            // notifies no cool off
            coolOff.set(false);

            // Cool off has finished, we can now pre-fetch
            prefetchAds();
        }
    }


    /**
     * Clears the flag and the pending callback but keeps coolOffEndMillis, so a later
     * rescheduleCoolOffTimer brings the cool off back if its end is still in the future.
     */
    public final void cancelCoolOffTimer() {
        handler.removeCallbacks(coolOffExpiredCallback);
        coolOff.set(false);
    }

    /** The chat list's ad runners under the names the main screen gives them. */
    public final TaskRunner refreshMonitor = refreshAction;
    /** Expired ads are swapped when the list refreshes: the refresh runner watches the expiry too. */
    public final TaskRunner expiryMonitor = refreshAction;
    public final TaskRunner prefetchMonitor = prefetchAction;
    public final TaskRunner fetchTask = fetchAction;

    /** Stops a batch request of chat list ads that has not run yet. */
    public final void cancelFetch() {
        fetchAction.stop();
    }
}
