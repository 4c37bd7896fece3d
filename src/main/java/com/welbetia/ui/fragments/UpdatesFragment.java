/*
 * Shows a feed that merges contact shared photos, group updates, channel posts, a
 * featured-channels card and ads, sorted newest first, with a filter for all, contacts or
 * channels. Three cached loaders collect items from the data models, and buildFeedOutput turns
 * each collection into the shown list; when a newer item arrives, it keeps the current head in
 * place and pops a new-items button instead. Runners and background tasks, started in
 * enableMonitors and stopped in disableMonitors, wait for remote ad settings and then place an ad.
 * They do this by giving the ad a timestamp one below the row it should follow, so the
 * newest-first sort puts it there. A separate pair of tasks picks three followed channels and
 * stores them in settings, and addFeaturedChannels reads them back. onCreateView builds the list,
 * caches, web view pool and ad mediator, and onDetach releases them.
 */
package com.welbetia.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.ads.AdActionRecorder;
import com.welbetia.ads.AdConfigs;
import com.welbetia.ads.AdImageFetcher;
import com.welbetia.ads.AdItem;
import com.welbetia.ads.AdRequestMediator;
import com.welbetia.ads.ImageHolder;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.bali.ui.feed.ChannelMenuItem;
import com.welbetia.bali.ui.feed.ClientAdMenuItem;
import com.welbetia.bali.ui.feed.ContactFeedItem;
import com.welbetia.bali.ui.feed.FeaturedChannelsFeedItem;
import com.welbetia.bali.ui.feed.FeedItem;
import com.welbetia.bali.ui.feed.FeedItemType;
import com.welbetia.bali.ui.feed.FeedViewCache;
import com.welbetia.bali.ui.feed.GroupFeedItem;
import com.welbetia.bali.ui.feed.SponsoredAdItem;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.bali.ui.main.drawer.ListOptions;
import com.welbetia.bali.ui.scroll.ScrollTracker;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.feeds.FeedsConfig;
import com.welbetia.feeds.FeedsRequests;
import com.welbetia.feeds.VisibleAdsTask;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupUpdate;
import com.welbetia.calendar.SyncScheduler.SyncRequests;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.analytics.EventTracker;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.ChannelMember;
import com.welbetia.model.ChannelPost;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.SharedPhoto;
import com.welbetia.model.api.ApiObject;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.MemberListAdapter;
import com.welbetia.ui.PersonalStatusBar;
import com.welbetia.ui.ViewAnimations;
import com.welbetia.ui.activities.FeedsLikesNotificationActivity;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.adapters.UpdatesAdapter;
import com.welbetia.ui.dialogs.PhotoSourceDialog;
import com.welbetia.ui.views.BadgeTextView;
import com.welbetia.util.AdSetting;
import com.welbetia.util.AdWebView;
import com.welbetia.util.AdWebViewPool;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.InMobiStrandAd;
import com.welbetia.util.ObjectUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ThumbnailCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The fragment is its own visibility checker and contextual menu callback: every UpdatesAdapter it
 * builds gets this as a constructor argument, and the ContextualMenuHandler built in onCreateView
 * calls populateMenu and onMenuItemClicked on it for long-press selections.
 */
public class UpdatesFragment extends MonitoredFragment implements UpdatesAdapter.VisibilityChecker, ContextualMenuHandler.ActionCallback {

    /**
     * One static instance of each interpolator serves every show and hide of the new-items button:
     * accelerate for the 100 ms shrink in hideNewItemsButton, overshoot for the 200 ms pop-in in
     * showNewItemsButton.
     */
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(); // goes beyond the final pos
    private final AppModels core = Alaska.getAppModels();
    private final DataStore repository = Alaska.getMainModel();
    /**
     * Shared source of randomness for the row the near-top ad targets and for drawing featured
     * channels in pickRandomChannel.
     */
    private final Random random = new Random();
    /**
     * Adapter for the current filter. setUpdateType replaces it after its post-view map is sent by
     * submitAdapterStats, and onDetach clears its caches, pauses it and nulls it.
     */
    UpdatesAdapter feedAdapter;
    /**
     * Wrapper around feedAdapter that the ListView actually holds; disableMonitors checks the
     * list's adapter for this type to finish a selection, and the recycler listener unwraps row
     * views with MemberListAdapter.unwrap before unbinding ads.
     */
    MemberListAdapter wrapperAdapter;
    ListView feedList;
    SwipeRefreshLayout refreshLayout;
    /**
     * Ad mediator built in onCreateView and nulled in onDetach; insertAd, requestNextAd,
     * hasAdCapableCache and disableMonitors check it for null, so they do nothing once it has been
     * let go.
     */
    private AdRequestMediator clientWaterfall;
    SafeValidator messageService;
    /**
     * Not assigned anywhere in this class, yet sendFeedRequest calls track on it, so it has to be
     * set from outside before setUpdateType or enableMonitors sends a feed request.
     */
    AnalyticsTracker requestManager;
    /**
     * Current filter; starts as ALL, is saved under updateTypeKey in onSaveInstanceState and read
     * back in onCreateView before the first setUpdateType call.
     */
    private ListOptions.ListFilter updateType = ListOptions.ListFilter.ALL;
    private final String updateTypeKey = "UpdateType";
    private final String listStateKey = "ListState";
    private Button newItemsButton;
    private EditText messageInput;
    private ThumbnailCache memoryCache;
    private PersonalStatusBar statusBar;
    private Context context;
    private VisibleAdsTask adBatchMonitor;
    private ContextualMenuHandler<FeedItem> selectionHelper;
    AdWebViewPool webViewPool;
    private EmoticonPanelViewLayout emoticonPanelLayout;
    /**
     * Last list buildFeedOutput returned for the filter on screen. It is the fallback while data
     * is missing and the baseline for spotting newer items; refreshFeeds and setUpdateType set it
     * to null so the next complete build is returned in full.
     */
    private ArrayList<FeedItem> previousOutputList;
    /**
     * Carries the end-of-refresh runnable and the smooth-scroll retries; enableMonitors and
     * disableMonitors call removeCallbacksAndMessages(null) on it, which cancels both kinds at
     * once.
     */
    final Handler handler = new Handler();
    /**
     * Non-null exactly while a refresh waits on the handler. refreshFeeds ignores every call made
     * in that window, so any code that cancels the handler must also set this back to null.
     */
    Runnable refreshRunnable = null;
    /**
     * Set when buildFeedOutput holds newer items back; it gates the new-items button in the touch
     * listener, the automatic refresh when scrolling stops at the top, and whether enableMonitors
     * clears the unread globals.
     */
    private boolean hasNewUpdates = false;
    /**
     * Rounded timestamp of the newest head the button was last shown for, so a later build that
     * finds the same newer head does not pop the button again; setUpdateType resets it to 0.
     */
    private long lastNewUpdateTime = 0;
    /**
     * Set in onViewCreated; submitAdapterStats sends nothing before that, so stat submissions
     * triggered from setUpdateType inside onCreateView are skipped.
     */
    private boolean viewCreated;
    /**
     * Opportunity id sent with each list-change request in insertAd. onCreateView and each scroll
     * stop generate a new one, and requestNextAd replaces it with the mediator's own id.
     */
    private String requestId;
    private AvatarLoader imageLoader;
    private AdImageFetcher thumbnailLoader;

    /**
     * Filter whose feed request was sent last. enableMonitors sends again only when it differs
     * from updateType, and disableMonitors nulls it while the fragment is hidden, so the next
     * visible enable sends again.
     */
    private ListOptions.ListFilter loadedUpdateType;

    /**
     * Orders items newest first by comparing instead of subtracting, so large long timestamps
     * cannot overflow an int result; e.g. timestamps 5, 9 and 7 come out as 9, 7, 5, and
     * Collections.sort is stable, so equal timestamps keep their collected order.
     */
    private final Comparator<FeedItem> updateComparator = new Comparator<FeedItem>() {
        @Override
        public int compare(FeedItem lhs, FeedItem rhs) {
            return lhs.timestamp < rhs.timestamp ? 1 : (lhs.timestamp > rhs.timestamp) ? -1 : 0;
        }
    };

    /**
     * Builds the ALL list. Every ad runner and the featured-channel picker also scan this list,
     * whatever filter is on screen. Each add helper returns true while its source is still
     * loading; contacts, groups, channels and sponsored posts are OR-ed into missingData, which
     * makes buildFeedOutput return the previous list. Featured channels and client ads are added
     * but never set the flag.
     */
    final CachedLoader<FeedItem> allUpdatesLoader = new CachedLoader<FeedItem>() {
        @Override
        protected List<FeedItem> compute() throws TaskException {
            String registrationId = Alaska.getMainModel().getRegistrationId();
            String myUri = Alaska.getMainModel().localUri();
            ArrayList<FeedItem> output;
            // Without both a registration id and a local uri, nothing is queried and an empty list
            // is returned directly, bypassing buildFeedOutput, so previousOutputList and the
            // new-update state keep their values.
            if (!registrationId.isEmpty() && !myUri.isEmpty()) {
                output = new ArrayList<>();
                boolean missingData = addContactsToList(output);
                if(missingData) {
                    UiLogger.logInfo("Missing feeds data contacts");
                }

                // Group updates count as missing until the groups query, every group's existence
                // and every group's update query have resolved.
                boolean groupsFailed = addGroupsToList(output);
                if(groupsFailed) {
                    UiLogger.logInfo("Missing feeds data groups");
                }
                missingData = missingData || groupsFailed;

                // Channel posts need STATUS_ENABLED, while featured channels only need the status
                // to be neither NOT_ALLOWED nor BLOCKED_BY_POLICY; a DISABLED status therefore
                // still gets the featured card but no channel posts.
                ChannelUtils.JoinStatus joinStatus = Alaska.getMainModel().getChannelsJoinStatus();
                if (joinStatus == ChannelUtils.JoinStatus.STATUS_ENABLED) {
                    boolean channelFailed = addChannelsToList(output);
                    if(channelFailed) {
                        UiLogger.logInfo("Missing feeds data channels");
                    }
                    missingData = missingData || channelFailed;
                }

                // featured channels are added without waiting for missing data
                if((joinStatus != ChannelUtils.JoinStatus.STATUS_NOT_ALLOWED) &&
                   (joinStatus != ChannelUtils.JoinStatus.STATUS_BLOCKED_BY_POLICY) &&
                    addFeaturedChannels(output)) {
                    UiLogger.logInfo("Missing feeds data featured channels, but not waiting for it");
                }

                // The setting's value is read from its JSON with false as default, so a missing or
                // not yet loaded value leaves both sponsored posts and client ads out of this
                // build.
                boolean adsEnabled = Alaska.getDataModel().getSetting("adsEnabled").json.optBoolean("value", false);
                if (adsEnabled) {
                    boolean sponsoredPostsFailed = addSponsoredPosts(output);
                    if(sponsoredPostsFailed) {
                        UiLogger.logInfo("Missing feeds data sponsored posts");
                    }
                    missingData = missingData || sponsoredPostsFailed;
                    // Client ads with a payload and a positive expiresAt are added whether or not
                    // the sponsored posts loaded, and they never affect missingData.
                    addClientAds(output);
                }


                // ALL is passed as the source, so new-update detection and the button only run
                // here while updateType is ALL; for another filter the list is just sorted and
                // returned.
                output = buildFeedOutput(output, ListOptions.ListFilter.ALL, missingData);

            } else {
                output = new ArrayList<>();
            }
            return output;
        }
    };

    /**
     * Builds the CONTACTS list from shared photos alone; a contact sync in progress or a pending
     * photo query counts as missing, which returns the previous contacts output or an empty list.
     */
    final CachedLoader<FeedItem> contactUpdatesLoader = new CachedLoader<FeedItem>() {
        @Override
        protected List<FeedItem> compute() throws TaskException {
            String registrationId = Alaska.getMainModel().getRegistrationId();
            String myUri = Alaska.getMainModel().localUri();
            ArrayList<FeedItem> output;
            if(!registrationId.isEmpty() && !myUri.isEmpty()) {
                output = new ArrayList<>();
                boolean missingData = addContactsToList(output);
                output = buildFeedOutput(output, ListOptions.ListFilter.CONTACTS, missingData);

            } else {
                output = new ArrayList<>();
            }
            return output;
        }
    };

    /**
     * Builds the CHANNELS list. Unlike the all loader, it adds channel posts without checking for
     * STATUS_ENABLED, then adds the featured card and, when ads are on, sponsored posts and client
     * ads.
     */
    final CachedLoader<FeedItem> channelUpdatesLoader = new CachedLoader<FeedItem>() {
        @Override
        protected List<FeedItem> compute() throws TaskException {
            String registrationId = Alaska.getMainModel().getRegistrationId();
            String myUri = Alaska.getMainModel().localUri();
            ArrayList<FeedItem> output;
            if(!registrationId.isEmpty() && !myUri.isEmpty()) {
                output = new ArrayList<>();
                boolean missingData = addChannelsToList(output);

                // featured channels are added without waiting for missing data
                ChannelUtils.JoinStatus joinStatus = Alaska.getMainModel().getChannelsJoinStatus();
                if((joinStatus != ChannelUtils.JoinStatus.STATUS_NOT_ALLOWED) &&
                   (joinStatus != ChannelUtils.JoinStatus.STATUS_BLOCKED_BY_POLICY) &&
                    addFeaturedChannels(output)) {
                    UiLogger.logInfo("Missing feeds data featured channels, but not waiting for it");
                }

                boolean adsEnabled = Alaska.getDataModel().getSetting("adsEnabled").json.optBoolean("value", false);
                if (adsEnabled) {
                    // The OR short-circuits: while channel posts are still loading,
                    // addSponsoredPosts is not called, which has no visible effect because the
                    // missing flag makes buildFeedOutput return the previous list anyway.
                    missingData = missingData || addSponsoredPosts(output);
                    addClientAds(output);
                }
                output = buildFeedOutput(output, ListOptions.ListFilter.CHANNELS, missingData);

            } else {
                output = new ArrayList<>();
            }
            return output;
        }
    };

    /**
     * Entry point of ad placement, started from enableMonitors, at the end of a refresh with
     * fetchAds and on each scroll stop. With scroll ads off, or on while the first row is visible,
     * it starts the near-top logic of sponsoredPostMonitor. Scrolled down, it starts the
     * lastPositionedAdMonitor chain. With ads off it does nothing.
     */
    private final TaskRunner scrollRunMonitor = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            AdSetting adEnabledS = Alaska.getDataModel().getSetting("adsEnabled");
            AdSetting scrollEnabledS = Alaska.getDataModel().getSetting("scrollEnabled");
            // A MAYBE on either setting asks to run again; once both are known the task ends, so
            // each start begins at most one path.
            if(adEnabledS.state == TriState.MAYBE || scrollEnabledS.state == TriState.MAYBE){
                return false;
            } else {
                boolean adEnabled = adEnabledS.json.optBoolean("value", false);
                boolean scrollEnabled = scrollEnabledS.json.optBoolean("value", false);
                if (adEnabled) {
                    if(!scrollEnabled) {
                        UiLogger.logDebug("Scrolling run old 2/3");
                        sponsoredPostMonitor.start();
                    } else if (feedList != null && feedList.getFirstVisiblePosition() == 0) {
                        UiLogger.logDebug("Scrolling run new 2/3");
                        sponsoredPostMonitor.start();
                    } else if (feedList != null) {
                        UiLogger.logDebug("Scrolling run new scrolling");
                        lastPositionedAdMonitor.start();
                    }else {
                        UiLogger.logDebug("Scrolling no ListView found");
                    }
                }
            }
            return true;
        }
    };

    /**
     * Runs once per start from enableMonitors. When channels may be joined, it installs the
     * three-way filter spinner in the toolbar; otherwise it puts back the plain title and forces
     * the ALL filter.
     */
    private final BackgroundTask filterMenuMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            final ChannelUtils.JoinStatus joinStatus = Alaska.getMainModel().getChannelsJoinStatus();

            if ((joinStatus != ChannelUtils.JoinStatus.STATUS_NOT_ALLOWED) &&
                (joinStatus != ChannelUtils.JoinStatus.STATUS_BLOCKED_BY_POLICY)){
                ArrayList<ListOptions.ListOption> options = new ArrayList<ListOptions.ListOption>();
                // The selection passed below is updateType.ordinal(), so these row indices must
                // match the ListFilter ordinals for the spinner to open on the current filter.
                options.add(new ListOptions.ListOption(0, ListOptions.ListFilter.ALL, R.string.update_all));
                options.add(new ListOptions.ListOption(1, ListOptions.ListFilter.CONTACTS, R.string.update_contacts));
                options.add(new ListOptions.ListOption(2, ListOptions.ListFilter.CHANNELS, R.string.update_channels));
                setupFilterSpinner(options, updateType.ordinal(), getResources().getString(R.string.new_nav_feeds));
            } else {
                resetToolbar(getResources().getString(R.string.new_nav_feeds));
                // setUpdateType runs even when the filter already is ALL, so each pass down this
                // branch rebuilds the adapter and the visible-ads task.
                setUpdateType(ListOptions.ListFilter.ALL);
            }
        }
    };

    /**
     * Asks the mediator for one more ad while the user scrolls, when few ads are ready to insert
     * and there is room for an ad below the visible rows. Unlike the other runners, it returns
     * true even when a setting is not YES or the ads are still loading, so such a start does
     * nothing and waits for the next scroll stop.
     */
    private final TaskRunner batchRequestMonitor = new TaskRunner() {

        @Override
        protected boolean runUntilTrue() throws TaskException {
            AdSetting adEnabledS = Alaska.getDataModel().getSetting("adsEnabled");
            AdSetting scrollEnabledS = Alaska.getDataModel().getSetting("scrollEnabled");
            AdSetting scrollBatchSizeS = Alaska.getDataModel().getSetting("scrollBatchSize");
            AdSetting scrollFrequencyS = Alaska.getDataModel().getSetting("scrollFrequency");
            AdSetting unrenderedFetchThresholdS = Alaska.getDataModel().getSetting("scrollUnrenderedFetchThreshold");
            AdSetting openSpaceFetchThresholdS = Alaska.getDataModel().getSetting("scrollOpenSpaceFetchThreshold");
            QueryResult qr = Alaska.getDataModel().getPostAds();
            // Only check when every setting is known and the ads are loaded
            if (adEnabledS.state == TriState.YES &&
                    !qr.isPending() &&
                    scrollEnabledS.state == TriState.YES &&
                    scrollBatchSizeS.state == TriState.YES &&
                    scrollFrequencyS.state == TriState.YES &&
                    unrenderedFetchThresholdS.state == TriState.YES &&
                    openSpaceFetchThresholdS.state == TriState.YES) {
                boolean adEnabled = adEnabledS.json.optBoolean("value", false);
                boolean scrollEnabled = scrollEnabledS.json.optBoolean("value", false);
                int frequency = scrollFrequencyS.json.optInt("value", 0);
                int thresholdRange = openSpaceFetchThresholdS.json.optInt("value", 0);
                int unrenderedFetchThreshold = unrenderedFetchThresholdS.json.optInt("value", 0);
                List<FeedItem> allUpdateList = allUpdatesLoader.get();
                UiLogger.logDebug("allupdateList size: %d", allUpdatesLoader.size());
                int maxLoopNumber = allUpdateList.size();
                if (adEnabled && scrollEnabled && maxLoopNumber > 0) {
                    @SuppressWarnings("unchecked")
                    List<SponsoredAd> adCache = AdConfigs.getInsertableAds((List<SponsoredAd>) qr.get(), webViewPool);
                    UiLogger.logDebug("Scrolling mBatchRequestMonitor ready to insert ad size is " + adCache.size());
                    // More insertable ads than scrollUnrenderedFetchThreshold means no request;
                    // e.g. with threshold 2, three ready ads skip the request, while two go on to
                    // look for space.
                    if(adCache.size() > unrenderedFetchThreshold) {
                        UiLogger.logDebug("Have enough ads in cache. Don't send batch request");
                    } else {
                        // The scan starts frequency rows above the row just past the last visible
                        // one; e.g. last visible 10 and frequency 4 give row 7. A negative start
                        // is clamped to 0 and flagged as backOverflow.
                        int feedItemIndex = feedList.getLastVisiblePosition() + 1 - frequency;

                        boolean backOverflow;
                        if (feedItemIndex < 0) {
                            backOverflow = true;
                            feedItemIndex = 0;
                        } else {
                            backOverflow = false;
                        }
                        // Find a run of valid slots for inserting one ad
                        int spaceEndIndex = feedItemIndex + thresholdRange + frequency;
                        // The window covers scrollOpenSpaceFetchThreshold plus frequency rows past
                        // the start. It needs a run of 2 x frequency rows without ads; at the top,
                        // before any ad is met, the run needed is lastVisible + frequency + 1.
                        // E.g. last visible 1 and frequency 4 start at 0 and need 6.
                        int cheapThreshold = backOverflow ? feedList.getLastVisiblePosition() + frequency + 1 : frequency * 2;
                        UiLogger.logDebug("Scrolling BatchRequestMonitor checking from " + feedItemIndex);
                        int numberOfValidSpace = 0;
                        for (; feedItemIndex < maxLoopNumber && feedItemIndex <= spaceEndIndex; feedItemIndex++) {
                            UiLogger.doNothing();
                            // An ad breaks the run, and once one is seen the required length goes
                            // back to 2 x frequency.
                            if (isAdItem(allUpdateList.get(feedItemIndex))) {
                                UiLogger.doNothing();
                                if (backOverflow) {
                                    cheapThreshold = frequency * 2;
                                    backOverflow = false;
                                }
                                numberOfValidSpace = 0;
                            } else {
                                ++numberOfValidSpace;
                                new StringBuilder("Scrolling BatchRequestMonitor found a valid item at ").append(feedItemIndex)
                                        .append(" numberOfValidSpace is ").append(numberOfValidSpace);
                                UiLogger.doNothing();
                                // The first run that reaches the required length sends one request
                                // and ends the task; a window without such a run sends nothing.
                                if (numberOfValidSpace == cheapThreshold) {
                                    requestNextAd();
                                    UiLogger.logInfo("Scrolling BatchRequestMonitor batch request sent");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
    };


    /**
     * Id of the ad the scroll logic placed last. enableMonitors clears it, and
     * lastPositionedAdMonitor clears it again once that ad is rendered, has expired, or is no
     * longer among the loaded ads.
     */
    private String lastPositionedAdId;
    /**
     * Runs once per start and decides whether the ad placed last still blocks a new placement. A
     * rendered ad starts the batch request and lets insertion go on. An unrendered ad that has not
     * expired holds insertion back. An expired or vanished ad is forgotten and insertion runs.
     */
    private final BackgroundTask lastPositionedAdMonitor = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {
            AdSetting adEnabledS = Alaska.getDataModel().getSetting("adsEnabled");
            AdSetting scrollEnabledS = Alaska.getDataModel().getSetting("scrollEnabled");
            AdSetting adUISettingsS = Alaska.getDataModel().getSetting("adUISettings");
            QueryResult eventsResult = Alaska.getDataModel().getPostAds();
            // Any setting not YES, or ads still loading, ends the pass without retry; the next
            // scroll stop starts it again through scrollRunMonitor.
            if (adEnabledS.state != TriState.YES ||
                    eventsResult.isPending() ||
                    scrollEnabledS.state != TriState.YES ||
                    adUISettingsS.state != TriState.YES) {
                return;
            }
            boolean adEnabled = adEnabledS.json.optBoolean("value", false);
            boolean scrollEnabled = scrollEnabledS.json.optBoolean("value", false);
            if (!adEnabled || !scrollEnabled) {
                return;
            }
            @SuppressWarnings("unchecked") List<SponsoredAd> adCache = (List<SponsoredAd>) eventsResult.get();

            // Only run the insertion logic when the last positioned ad was rendered, has expired or is gone
            boolean lastPositionedAdFound = false;
            boolean runInsertion = true;
            for (SponsoredAd ad : adCache) {
                if (TextUtils.equals(lastPositionedAdId, ad.id)) {
                    new StringBuilder("Scrolling LastPositionedAdMonitor is last positioned ad rendered ? ")
                            .append(ad.rendered);
                    UiLogger.doNothing();
                    new StringBuilder("Scrolling LastPositionedAdMonitor is last positioned ad expired time larger than current time? ")
                            .append(ad.expiresAt > System.currentTimeMillis() / 1000L);
                    UiLogger.doNothing();
                    // A rendered ad leaves runInsertion true, so one pass can start both the batch
                    // request and scroll insertion.
                    if (ad.rendered) {
                        lastPositionedAdId = null;
                        // the last ad was displayed, so trigger the batch request
                        batchRequestMonitor.start();
                    } else {
                        // expiresAt is compared with the current time in whole seconds; e.g.
                        // expiresAt 1005 at a current time of 1000 s still holds insertion back,
                        // while 995 lets it run.
                        if (ad.expiresAt > System.currentTimeMillis() / 1000L) {
                            UiLogger.doNothing();
                            runInsertion = false;
                        } else {
                            lastPositionedAdId = null;
                        }
                    }
                    lastPositionedAdFound = true;
                    break;
                }
            }
            // When the remembered id is not among the loaded ads, it is forgotten and insertion
            // runs.
            if (!lastPositionedAdFound) {
                UiLogger.logDebug("Scrolling LastPositionedAdMonitor last ad not found");
                lastPositionedAdId = null;
            }
            if (runInsertion) {
                UiLogger.logInfo("Scrolling LastPositionedAdMonitor run a scroll insertion logic");
                scrollInsertMonitor.start();
            }
        }
    };


    /**
     * Places one ad in the rows just below the screen while the user is scrolled down. It retries
     * while settings or ads are pending or the all-updates list is empty. It then looks for a run
     * of free rows starting frequency rows above the first hidden row, and gives the chosen ad, or
     * a free client ad when no sponsored ad is ready, a timestamp just below the row it should
     * follow.
     */
    private final TaskRunner scrollInsertMonitor = new TaskRunner() {

        @Override
        protected boolean runUntilTrue() throws TaskException {
            AdSetting adEnabledS = Alaska.getDataModel().getSetting("adsEnabled");
            AdSetting scrollEnabledS = Alaska.getDataModel().getSetting("scrollEnabled");
            AdSetting scrollFrequencyS = Alaska.getDataModel().getSetting("scrollFrequency");
            AdSetting adUISettingsS = Alaska.getDataModel().getSetting("adUISettings");
            QueryResult eventsResult = Alaska.getDataModel().getPostAds();
            List<FeedItem> allUpdateList = allUpdatesLoader.get();
            int maxLoopNumber = allUpdateList.size();
            // Settings or ads still pending, check again later
            if (adEnabledS.state == TriState.MAYBE ||
                    scrollEnabledS.state == TriState.MAYBE ||
                    scrollFrequencyS.state == TriState.MAYBE ||
                    adUISettingsS.state == TriState.MAYBE ||
                    eventsResult.isPending() ||
                    maxLoopNumber == 0) {
                return false;
            }
            boolean adEnabled = adEnabledS.json.optBoolean("value", false);
            boolean scrollEnabled = scrollEnabledS.json.optBoolean("value", false);
            if (!adEnabled || !scrollEnabled) {
                return true;
            }
            // We will attempt to find a suitable sponsored ad and insert it
            @SuppressWarnings("unchecked") SponsoredAd currentBaseAd = AdConfigs.findAdToInsert((List<SponsoredAd>) eventsResult.get(), webViewPool);
            // findAdToInsert picks from the loaded ads together with the web view pool; null
            // switches this pass to placing a client ad instead.
            if (currentBaseAd == null) {
                UiLogger.logDebug("Scrolling ScrollAndInsertMonitor no ad to add");
            }
            boolean hasAdToDisplay = currentBaseAd != null;
            // Placing the same id twice in a row is refused, and the task ends.
            if (hasAdToDisplay && TextUtils.equals(lastPositionedAdId, currentBaseAd.id)) {
                UiLogger.logError("Scrolling ScrollAndInsertMonitor We are adding same add that has already been added");
                return true;
            }

            int frequency = scrollFrequencyS.json.optInt("value", 0);

            // The window is 2 x frequency + 20 rows long; e.g. frequency 3 inspects up to 26 rows
            // past the start.
            int frequancyRange = 20;
            int itemNumberToInspect = frequency * 2 + frequancyRange;

            // Same start rule as batchRequestMonitor: last visible + 1 - frequency. E.g. last
            // visible 2 and frequency 5 give -2, which is clamped to 0 with backOverflow set.
            int inFeedIndex = feedList.getLastVisiblePosition() + 1 - frequency;
            boolean backOverflow = false;
            if (inFeedIndex < 0) {
                inFeedIndex = 0;
                backOverflow = true;
            }

            // Find a run of valid slots for inserting one ad
            int spaceEndIndex = inFeedIndex + itemNumberToInspect;
            // Near the top, the run needed is last visible + frequency + 1 until an ad is met,
            // otherwise 2 x frequency; the previous example needs a run of 8.
            int cheapThreshold = backOverflow ? feedList.getLastVisiblePosition() + frequency + 1 : frequency * 2;
            int numberOfValidSpace = 0;
            boolean adInBetween = false;
            UiLogger.logDebug("Scrolling ScrollAndInsertMonitor checking from " + inFeedIndex);
            for (; inFeedIndex >= 0 && inFeedIndex < maxLoopNumber && inFeedIndex <= spaceEndIndex; inFeedIndex++) {
                UiLogger.doNothing();
                FeedItem baseItem = allUpdateList.get(inFeedIndex);
                if (isAdItem(baseItem)) {
                    // A non-native ad item is a plain AD, so this branch only takes the row
                    // holding the very ad about to be placed: it does not break the run, widens
                    // the window by one, and sets adInBetween. Native ads, other plain ads, or any
                    // ad when nothing is ready reset the run.
                    if (hasAdToDisplay && !isNativeAd(baseItem)
                            && (!isPlainAd(baseItem) || TextUtils.equals(((SponsoredAdItem) baseItem).ad.id, currentBaseAd.id))) {
                        // The ad to insert is already in the list, so inspect one item further
                        UiLogger.doNothing();
                        ++spaceEndIndex;
                        adInBetween = true;
                    } else {
                        UiLogger.doNothing();
                        numberOfValidSpace = 0;
                        if (backOverflow) {
                            cheapThreshold = frequency * 2;
                            backOverflow = false;
                        }
                    }
                } else {
                    ++numberOfValidSpace;
                    new StringBuilder("Scrolling ScrollAndInsertMonitor found a valid item at ")
                            .append(inFeedIndex).append(" numberOfValidSpace is ").append(numberOfValidSpace);
                    UiLogger.doNothing();
                }

                // Enough space found, place the ad frequency items back
                if (numberOfValidSpace == cheapThreshold) {
                    // The ad goes frequency rows before the end of the run, one row earlier if the
                    // same ad sat inside it. E.g. a run ending at row 15 with frequency 4 gives
                    // row 12, and the ad takes row 11's timestamp minus 1, so the sort puts it
                    // straight after row 11.
                    int contentValidFeedIndex = inFeedIndex - frequency + 1;
                    if (adInBetween) {
                        --contentValidFeedIndex;
                    }
                    // Row 0 is excluded because a row before the slot is needed to take a
                    // timestamp from.
                    if (contentValidFeedIndex > 0 && contentValidFeedIndex < maxLoopNumber) {
                        if (hasAdToDisplay) {
                            final FeedItem itemBeforeAd = allUpdateList.get(contentValidFeedIndex - 1);
                            long outtime = itemBeforeAd.timestamp - 1L;
                            insertAd(currentBaseAd, outtime);
                            lastPositionedAdId = currentBaseAd.id;
                            UiLogger.logInfo("Scrolling ScrollAndInsertMonitor Successfully inserted ad " + lastPositionedAdId + " at " + contentValidFeedIndex);
                        } else {
                            // With no sponsored ad, the first unpositioned client ad takes the
                            // slot; success ends the task.
                            if (hasAdCapableCache()
                                    && insertClientAd(allUpdateList.get(contentValidFeedIndex - 1).timestamp - 1L)) {
                                Alaska.getEventTracker().trackClientAdPositioned();
                                return true;
                            }
                            new StringBuilder("Scrolling ScrollAndInsertMonitor Missed ad insert opportunity position=")
                                    .append(contentValidFeedIndex).append(" since no ad in cache");
                            UiLogger.doNothing();
                        }
                        Alaska.getEventTracker().trackAdPositioning(currentBaseAd);
                        // Returning hasAdToDisplay finishes after a sponsored placement, but
                        // retries when only a client ad was wanted and none was free.
                        return hasAdToDisplay;
                    }
                    UiLogger.logError("Scrolling ScrollAndInsertMonitor fatal logic failure");
                    return true;
                }
            }
            // The window ran out before a long enough run: give up if an ad was ready, otherwise
            // try again.
            return hasAdToDisplay;
        }
    };

    /**
     * Decides whether enough rows are newer than the last requested ad to justify a request. It
     * walks non-ad rows from the top, counting those newer than lastRequestedAd; reaching
     * frequency sends a request, and meeting an older or equal row first means not yet. E.g.
     * frequency 3 and lastRequestedAd 100: rows 150, 140, 130 send; rows 150, 90 do not.
     */
    private AdRequestResult requestAdIfNeeded(final AdSetting frequencyS,
                                              final AdSetting lastRequestedAdS) {
        List<FeedItem> allUpdateList = allUpdatesLoader.get();
        final int maxLoopNumber = allUpdateList.size();

        AdRequestResult result;
        if ((maxLoopNumber > 0) && (frequencyS.state == TriState.YES) && (lastRequestedAdS.state == TriState.YES)) {
            final int frequency = frequencyS.json.optInt("value", 0);
            final long lastRequestedAdTimestamp = lastRequestedAdS.json.optLong("value", 0L);

            // A list shorter than frequency cannot reach the count, so it returns REQUEST_NOT_SENT
            // without scanning; an empty list or settings not YES give TRY_AGAIN.
            if(maxLoopNumber >= frequency) {
                int countUpdates = 0;
                // Count the updates newer than the last requested ad
                for(int index = 0; index < maxLoopNumber; ++index) {
                    if (!isAdItem(allUpdateList.get(index))) {
                        if(allUpdateList.get(index).timestamp <= lastRequestedAdTimestamp) {
                            return AdRequestResult.REQUEST_NOT_SENT;
                        }
                        ++countUpdates;
                        if(countUpdates >= frequency) {
                            requestNextAd();
                            return AdRequestResult.REQUEST_SENT;
                        }
                    }
                }
            }
            result = AdRequestResult.REQUEST_NOT_SENT;
        } else {
            // Do the request when the data is ready
            result = AdRequestResult.TRY_AGAIN;
        }

        return result;
    }

    /**
     * Keeps the stock of ads filled when scroll ads are off. It waits for every setting and the ad
     * query, clears expired ads, and finishes at once if ads are off or scroll ads are on, since
     * the scroll path requests its own ads. With prefetch on, an unrendered ad is enough;
     * otherwise it requests when enough updates are new and prefetches when not. With prefetch
     * off, it only requests.
     */
    private final TaskRunner adPrefetchMonitor = new TaskRunner() {

        @Override
        protected boolean runUntilTrue() throws TaskException {
            AdSetting adEnabledS = Alaska.getDataModel().getSetting("adsEnabled");
            AdSetting enablePostAdPrefetchS = Alaska.getDataModel().getSetting("enablePostAdPrefetch");
            AdSetting frequencyS = Alaska.getDataModel().getSetting("postFrequency");
            AdSetting lastRequestedAdS = Alaska.getDataModel().getSetting("lastRequestedAd");
            AdSetting scrollEnabledS = Alaska.getDataModel().getSetting("scrollEnabled");
            AdSetting adUISettingsS = Alaska.getDataModel().getSetting("adUISettings");
            adUISettingsS.getJson().has("accountId");
            QueryResult qr = Alaska.getDataModel().getPostAds();

            // Settings or ads still pending, check again later
            if (    (enablePostAdPrefetchS.state == TriState.MAYBE) ||
                    (qr.isPending()) ||
                    (frequencyS.state == TriState.MAYBE) ||
                    (lastRequestedAdS.state == TriState.MAYBE) ||
                    (adEnabledS.state == TriState.MAYBE) ||
                    (scrollEnabledS.state == TriState.MAYBE) ||
                    (adUISettingsS.state == TriState.MAYBE)) {
                return false;
            }

            // The clearing of expired ads is sent before the ads-enabled check, so it runs even
            // when ads are switched off.
            Alaska.getDataModel().loadAd(new TrackingEvents.ClearExpiredAds());

            final boolean enableAds = adEnabledS.json.optBoolean("value", false);
            if (!enableAds) {
                return true;
            }
            final boolean enableScrollingAds = scrollEnabledS.json.optBoolean("value", false);
            if (enableScrollingAds) {
                return true;
            } else if (enablePostAdPrefetchS.json.optBoolean("value", false)) {
                // If an unrendered ad exists there is nothing to do
                @SuppressWarnings("unchecked")
                final SponsoredAd unrenderedAd = AdConfigs.findUnrenderedAd((List<SponsoredAd>) qr.get());
                if (unrenderedAd != null) {
                    return true;
                } else {
                    UiLogger.logInfoWithClass("Could not find an unrendered ad", UpdatesFragment.class);
                    final AdRequestResult requestResult = requestAdIfNeeded(frequencyS, lastRequestedAdS);
                    UiLogger.logInfoWithClass("Tried to force an ad request with result=" + requestResult, UpdatesFragment.class);
                    switch(requestResult) {
                        case REQUEST_SENT:
                            return true;
                        case REQUEST_NOT_SENT:
                            AdConfigs.prefetchAd(context);
                            UiLogger.logInfoWithClass("Prefetched an ad since no unrendered ads", UpdatesFragment.class);
                            return true;
                        // Prefetching still happens while the list or settings are not ready, and
                        // false makes the runner try the request again later.
                        case TRY_AGAIN:
                            AdConfigs.prefetchAd(context);
                            UiLogger.logInfoWithClass("Prefetched an ad since no unrendered ads", UpdatesFragment.class);
                            return false;
                        default:
                            break;
                    }
                }
            } else {
                final AdRequestResult requestResult = requestAdIfNeeded(frequencyS, lastRequestedAdS);
                UiLogger.logInfoWithClass("Tried to force an ad with result=" + requestResult, UpdatesFragment.class);
                switch (requestResult) {
                    case REQUEST_SENT:
                    case REQUEST_NOT_SENT:
                        return true;
                    case TRY_AGAIN:
                        return false;
                    default:
                        break;
                }
            }
            return false;
        }
    };


    /**
     * Places an ad in row 2 or 3, counted from one, near the top of the feed. It waits for
     * settings and ads, and starts a batch request when scroll ads are on and no ad is ready. It
     * then checks that frequency rows older than the target follow before any other ad, places the
     * ready ad or a free client ad, and in scroll mode hands over to lastPositionedAdMonitor.
     */
    private final TaskRunner sponsoredPostMonitor = new TaskRunner() {

        @Override
        protected boolean runUntilTrue() throws TaskException {
            final AdSetting adEnabledS = Alaska.getDataModel().getSetting("adsEnabled");
            final AdSetting frequencyS = Alaska.getDataModel().getSetting("postFrequency");
            final AdSetting scrollEnabledS = Alaska.getDataModel().getSetting("scrollEnabled");
            final AdSetting adUISettingsS = Alaska.getDataModel().getSetting("adUISettings");

            QueryResult qr = Alaska.getDataModel().getPostAds();
            if (     (qr.isPending()) ||
                     (frequencyS.state == TriState.MAYBE) ||
                     (adEnabledS.state == TriState.MAYBE) ||
                     (scrollEnabledS.state == TriState.MAYBE) ||
                     (adUISettingsS.state == TriState.MAYBE)) {
                return false;
            }

            final boolean adEnabled = adEnabledS.json.optBoolean("value", false);
            if(!adEnabled) {
                return true;
            }

            final boolean scrollEnabled = scrollEnabledS.json.optBoolean("value", false);

            @SuppressWarnings("unchecked") SponsoredAd unrenderedAd = AdConfigs.findAdToInsert((List<SponsoredAd>) qr.get(), webViewPool);
            // With scroll ads on and nothing to place, a batch request starts while this runner
            // still looks for a slot for a client ad.
            if (unrenderedAd == null && scrollEnabled) {
                // no ad to position, so send a batch request
                batchRequestMonitor.start();
            }
            final boolean adAvailable = (unrenderedAd != null);

            boolean scanned = false;
            List<FeedItem> allUpdateList = allUpdatesLoader.get();
            int maxLoopNumber = allUpdateList.size();
            // nextInt(2) yields 0 or 1, so targetPosition is 1 or 2 and the ad lands in row 2 or 3
            // counted from one, which is the number the log prints.
            int targetPosition = random.nextInt(2) + 1; // [1..3)
            UiLogger.logInfoWithClass("Target position for unrendered ad is " + (targetPosition + 1), UpdatesFragment.class);
            if (maxLoopNumber > 0 && frequencyS.state == TriState.YES) {

                final int frequency = frequencyS.json.optInt("value", 0);
                int numberOfValidSpace = 0;
                boolean hasSlotForAd = false;

                // The ad needs frequency updates older than the target position
                endloop:
                {
                    // The list needs frequency + targetPosition rows; e.g. target 2 and frequency
                    // 3 need 5. The ad's time is the target row above minus 1, and only rows
                    // strictly older than that count toward frequency, so rows at or above the
                    // slot are skipped.
                    if (maxLoopNumber >= frequency + targetPosition) {
                        final long ofTargetPositionTime = allUpdateList.get(targetPosition - 1).timestamp - 1L;
                        UiLogger.logDebugWithClass("Inserting Time stamp is " + ofTargetPositionTime, UpdatesFragment.class);
                        for (int i = 0; i < maxLoopNumber; ++i) {
                            scanned = true;
                            FeedItem item = allUpdateList.get(i);
                            if (isAdItem(item)) {
                                // A native ad, or any ad when none is ready, ends the scan with no
                                // slot. The ad about to be placed is passed over without counting,
                                // and any other plain ad ends the scan through the label.
                                if (!adAvailable || isNativeAd(item)) {
                                    break;
                                }
                                if (isPlainAd(item) && !TextUtils.equals(((SponsoredAdItem) item).ad.id, unrenderedAd.id)) {
                                    // another ad is already in the list
                                    break endloop;
                                }
                            } else if (item.timestamp < ofTargetPositionTime) {
                                new StringBuilder("Found valid update at position = ").append(i + 1);
                                UiLogger.doNothing();
                                ++numberOfValidSpace;
                                UiLogger.doNothing();
                            } else {
                                new StringBuilder("Skipping update at position = ").append(i + 1)
                                        .append(" with time stamp ").append(item.timestamp);
                                UiLogger.doNothing();
                            }
                            if (numberOfValidSpace == frequency) {
                                hasSlotForAd = true;
                                break endloop;
                            }
                        }
                    }
                }

                // We found a valid slot
                if (hasSlotForAd && (!scrollEnabled || (feedList.getFirstVisiblePosition() == 0))) {

                    // In scroll mode the near-top ad is placed only while the first row is on
                    // screen. Its time sits just below row targetPosition - 1, so after sorting it
                    // becomes element targetPosition; e.g. target 2 puts it right behind the
                    // second row.
                    final long outtime = allUpdateList.get(targetPosition - 1).timestamp - 1L;
                    if (adAvailable) {
                        insertAd(unrenderedAd, outtime);

                        UiLogger.logInfo("Scrolling SponsoredPostRepositionMonitor inserted the 2/3 ad " + unrenderedAd.id
                                + " at position " + targetPosition + " with timestamp " + outtime);
                        // Recording the id lets lastPositionedAdMonitor hold further scroll
                        // placements back until this ad is rendered or expires.
                        if (scrollEnabled) {
                            lastPositionedAdId = unrenderedAd.id;
                            lastPositionedAdMonitor.start();
                        }
                    } else {
                        if (hasAdCapableCache() && insertClientAd(outtime)) {
                            Alaska.getEventTracker().trackClientAdPositioned();
                            return true;
                        }
                        UiLogger.logInfo("Scrolling SponsoredPostRepositionMonitor Missed ad insert opportunity since no ad in cache");
                    }
                    Alaska.getEventTracker().trackAdPositioning(unrenderedAd);
                } else {
                    // No slot: without an ready ad, try again; in scroll mode after a real scan,
                    // stop here and let the scroll chain take over; otherwise try again.
                    if (!adAvailable) {
                        return false;
                    } else if (scrollEnabled && scanned) {
                        UiLogger.logDebug("Scroll SponsoredPostRepositionMonitor tried to insert 2/3 but failed");
                        lastPositionedAdMonitor.start();
                        return true;
                    } else {
                        return false;
                    }
                }
                // A placed sponsored ad finishes; a missed client placement returns false and
                // tries again.
                return adAvailable;
            }
            // An empty list or a frequency not yet YES means try again.
            return false;
        }
    };

    /**
     * Starts a refresh. It clears the held-back state so the next build returns the full list,
     * then after delay ms stops the spinner and optionally scrolls to the top and restarts ad
     * placement. userAction also clears the new-update globals, asks for fresh feeds and marks the
     * newest channel post read. Calls made while a refresh is pending are dropped.
     */
    private void refreshFeeds(long delay, final boolean fetchAds, final boolean resetFeeds, final boolean userAction) {
        if (refreshRunnable != null) {
            UiLogger.logDebug("Refreshing Feeds already in progress. Ignoring this refresh call");
        } else {
            UiLogger.logDebug("Refreshing Feeds");

            if (userAction) {
                // clear the new update flags received up to now
                Alaska.getMainModel().setGlobal("hasNewChannelUpdate", false);
                Alaska.getMainModel().setGlobal("hasNewUpdate", false);

                // request channel feeds immediately
                Alaska.getBbidModel().send(new SyncRequests.RefreshFeeds());
                markFirstChannelRead();
            }

            hasNewUpdates = false;
            previousOutputList = null;
            hideNewItemsButton();
            // The spinner only shows for a delayed refresh; with a delay of 0 the runnable ends on
            // the next handler turn.
            if (delay > 0) {
                refreshLayout.setRefreshing(true);
            }

            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so refresh calls made from now on are accepted again.
                    refreshRunnable = null;
                    refreshLayout.setRefreshing(false);
                    if (resetFeeds) {
                        recursiveSmoothScrollToTop(0);
                    }
                    if (fetchAds) {
                        scrollRunMonitor.start();
                    }
                }
            };
            handler.postDelayed(refreshRunnable, delay);
        }
    }

    /**
     * Runs when a row goes to the scrap heap. Only rows tagged with a SponsoredAdHolder are
     * touched, and every pooled web view in use for that holder's ad id is released.
     */
    private void unbindAdView(View adview) {
        if ((adview != null) && (adview.getTag() instanceof UpdatesAdapter.SponsoredAdHolder)) {
            UpdatesAdapter.SponsoredAdHolder adHolder = (UpdatesAdapter.SponsoredAdHolder)adview.getTag();
            adview.invalidate();
            adview.requestLayout();

            // Release the WebView back to the pool when the view is recycled.
            if ((webViewPool != null) && (adHolder != null) && (adHolder.ad != null)){
                AdWebViewPool pool = webViewPool;
                String adId = adHolder.ad.id;
                for (AdWebView webView : pool.webViews) {
                    if (webView.inUse && webView.adId.equals(adId)) {
                        webView.release();
                    }
                }
            }
        }
    }

    /**
     * Handles drags on the list: it hides the input, lets the selection helper take a finger lift,
     * and uses the vertical speed to collapse or open the status bar and reveal the new-items
     * button. It consumes only a lift that the selection helper handled, so the list keeps
     * scrolling normally.
     */
    final FeedTouchListener touchListener = new FeedTouchListener() {

        private VelocityTracker velocityTracker = null;
        private boolean statusBarOpen = true;
        private long lastToggleTime = 0;

        @Override
        public boolean onTouch(View listView, MotionEvent ev) {
            boolean consumed = false;

            // manually collapse the IME if the user moves the listview
            statusBar.hideInput();

            final int index = ev.getActionIndex();
            final int action = ev.getActionMasked();
            final int pointerId = ev.getPointerId(index);
            long currentTime = System.currentTimeMillis();


            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final int height = metrics.heightPixels;

            // The tracker is obtained on the first event and cleared on each new gesture, so a
            // velocity reading never mixes two gestures.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else if (action == MotionEvent.ACTION_DOWN) {
                velocityTracker.clear();
            }
            switch (action) {

                case MotionEvent.ACTION_UP:
                    if (selectionHelper.handleTouchUp()) {
                        consumed = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    velocityTracker.addMovement(ev);

                    // Compute pixels/second velocity:
                    final int PIXELS_PER_SECOND = 1000;
                    // Units of 1000 make getYVelocity report pixels per second; a negative value
                    // means the finger moves up.
                    velocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);

                    float velocityY = android.support.v4.view.VelocityTrackerCompat.getYVelocity(velocityTracker, pointerId);
                    UiLogger.doNothing();

                    // A 500 ms pause after each collapse or open keeps one fling from toggling the
                    // bar twice. Thresholds are fractions of the screen height; e.g. at 2000 px,
                    // collapse needs below -400 px/s, opening above 2000 px/s, and the button
                    // above 500 px/s.
                    if (currentTime - lastToggleTime > 500) {
                        if (velocityY < -0.2f * height) {
                            // Should only be possible if the last item is onscreen
                            if(isListScrolledPastEnd()) {
                                // The bar collapses only while the last row reaches past the
                                // list's bottom; the button is hidden at the same time.
                                hideNewItemsButton();
                                if (statusBarOpen) {
                                    ViewAnimations.collapseTo(statusBar, 0);
                                    statusBarOpen = false;
                                }
                                lastToggleTime = currentTime;
                            }
                        } else if (velocityY > 1f * height) {
                            if(!statusBarOpen) {
                                showStatusBar();
                            }
                        } else if (listView != null) {
                            // Only the first item can be up tight against the top of the list
                            View firstChild = ((ListView) listView).getChildAt(0);
                            // A slower downward drag reopens the bar only when the first row sits
                            // flush with the top of the list.
                            if (firstChild != null && firstChild.getTop() == 0 && velocityY > 0 && !statusBarOpen) {
                                showStatusBar();
                            }
                        }

                        // This check is separate from the bar branches above, so one fast downward
                        // drag can both open the bar and show the button.
                        if ((velocityY > 0.25F * height) &&
                                hasNewUpdates &&
                                !refreshLayout.isRefreshing()) {
                            UiLogger.logDebug("Show the new updates refresh button");
                            showNewItemsButton();
                        }

                    }
                    break;

                default:
                    break;
            }

            return consumed;
        }

        /**
         * Pop open the statusbar if it isn't already
         */
        @Override
        public void showStatusBar() {
            // Opening also restarts the 500 ms pause that onTouch checks, so a drag right after a
            // programmatic open does not toggle the bar.
            if (!statusBarOpen) {
                ViewAnimations.expand(statusBar);
                statusBarOpen = true;
                lastToggleTime = System.currentTimeMillis();
            }
        }
    };

    /**
     * When scrolling stops, it refreshes if newer items are held back and the list is exactly at
     * the top, restarts ad placement with a fresh opportunity id, and preloads the HTML of plain
     * ads in the two rows below the screen.
     */
    private final ScrollTracker scrollListener = new ScrollTracker() {

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Show new updates when user pauses at top of view.
                UiLogger.logDebug("Scrolling User stopped");
                // Both position 0 and a top offset of 0 are needed; a first row scrolled partly
                // off screen does not count as the top.
                if (hasNewUpdates &&
                        view != null &&
                        view.getChildAt(0) != null &&
                        view.getFirstVisiblePosition() == 0 &&
                        view.getChildAt(0).getTop() == 0) {
                    // One second with the spinner, no ad restart and no scroll, since the list is
                    // already at the top; it counts as a user action.
                    refreshFeeds(1000, false, false, true);
                }

                // check whether a batch request should be sent
                batchRequestMonitor.start();
                requestId = AdRequestMediator.generateOpportunityId();
                // All placement runners are stopped before scrollRunMonitor starts again, so the
                // next placement works from the new scroll position and opportunity id.
                sponsoredPostMonitor.stop();
                scrollInsertMonitor.stop();
                lastPositionedAdMonitor.stop();
                // check for ads whenever user pauses scrolling
                scrollRunMonitor.stop();
                scrollRunMonitor.start();

                final int maxLoopNumber = allUpdatesLoader.get().size();
                // E.g. last visible 7 checks rows 8 and 9; rows past the end of the all-updates
                // list are skipped.
                int feedIndex = feedList.getLastVisiblePosition();
                int endSpace = feedIndex + 2;
                ++feedIndex;
                // Try to pre-render ads that are 1 or 2 items below the last visible item.
                while(feedIndex <= endSpace) {
                    if(feedIndex < maxLoopNumber) {
                        FeedItem item = allUpdatesLoader.get().get(feedIndex);
                        if(item.type == FeedItemType.AD) {
                            SponsoredAd ad = ((SponsoredAdItem) item).ad;
                            // Only plain ads whose content has non-empty html are preloaded into
                            // the pool.
                            String adContent = ad.content.optString("html", "");
                            if(!StringUtils.isEmpty(adContent)) {
                                UiLogger.logDebug("Preload AdWebView for adId =" + ad.id);
                                webViewPool.preload(ad, true, 0);
                            }
                        }
                    }
                    ++feedIndex;
                }
            }
        }
    };

    /**
     * Outcome of requestAdIfNeeded; adPrefetchMonitor finishes on REQUEST_SENT and
     * REQUEST_NOT_SENT and runs again on TRY_AGAIN.
     */
    private enum AdRequestResult {
        REQUEST_SENT,
        REQUEST_NOT_SENT,
        TRY_AGAIN
    }

    /**
     * No key is supplied for any item.
     */
    @Override
    public final String itemKey(final Object obj) {
        return null;
    }

    /**
     * A row opens itself against the hosting activity; a null item does nothing.
     */
    @Override
    public final void onItemClicked(final Object obj) {
        FeedItem item = (FeedItem) obj;
        if (item != null) {
            item.open(getActivity());
        }
    }

    /**
     * Plain sponsored AD items and every native or banner type count as ads when the placement
     * scans look for free rows.
     */
    private static boolean isAdItem(FeedItem item) {
        return item.type == FeedItemType.AD || isNativeAd(item);
    }

    /**
     * The native and banner item types from the ad networks; the placement scans never move these,
     * and meeting one resets the run of free rows.
     */
    private static boolean isNativeAd(FeedItem item) {
        return item.type == FeedItemType.ADMOB_NATIVE_APP_INSTALL
                || item.type == FeedItemType.ADMOB_NATIVE_CONTENT || item.type == FeedItemType.ADMOB_BANNER
                || item.type == FeedItemType.FACEBOOK_NATIVE_AD || item.type == FeedItemType.INMOBI_BANNER_AD
                || item.type == FeedItemType.INMOBI_NATIVE_STREAM
                || item.type == FeedItemType.INMOBI_NATIVE_STRAND;
    }

    private static boolean isPlainAd(FeedItem item) {
        return item.type == FeedItemType.AD;
    }

    /**
     * Client ads are only tried when the mediator still exists and reports a native ad requester.
     */
    private boolean hasAdCapableCache() {
        return clientWaterfall != null && clientWaterfall.hasNativeAdRequester();
    }

    /**
     * Sends a read mark for the first CHANNEL item of the channels list, which is newest first
     * once sorted, using the item id, and stops there; a list with no channel item sends nothing.
     */
    private void markFirstChannelRead() {
        for (FeedItem item : channelUpdatesLoader.get()) {
            if (item.type == FeedItemType.CHANNEL) {
                DataStore mainModel = Alaska.getMainModel();
                String channelPostId = item.getId();
                mainModel.send(new ChannelConstants.ChannelKind.MarkChannelRead(channelPostId));
                break;
            }
        }
    }

    /**
     * Builds the view and its helpers: list, pull-to-refresh, web view pool, avatar and thumbnail
     * loaders sharing one memory cache, ad mediator, status bar and contextual menu handler. The
     * saved filter, scroll row and mediator waterfall are restored unless the activity has a
     * pending refresh. setUpdateType then attaches the adapter before the saved row is selected.
     */
    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {

        UiLogger.logLifecycle("onCreateView", UpdatesFragment.class);

        final View view = inflater.inflate(R.layout.fragment_updates, container, false);
        setHasOptionsMenu(true);
        ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);

        feedList = (ListView) view.findViewById(R.id.feeds_list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(Color.WHITE);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipRrefreshLayoutProgressBackgroundColor);
        // Set the listener when the progress spinner is triggered
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull waits 1 s with the spinner, then scrolls to the top and restarts ad
                // placement, and counts as a user action.
                refreshFeeds(1000,true, true, true);
            }
        });
        refreshLayout.setEnabled(true);
        context = inflater.getContext();

        // The pool is created before the adapters and the mediator, which both receive it.
        webViewPool = new AdWebViewPool(context);
        webViewPool.initialize();

        final Resources res = getResources();
        int size = res.getDimensionPixelSize(R.dimen.updates_item_avatar_size);

        // Avatars load at the item avatar size, fade in, show the default channel drawable while
        // loading and skip the disk cache.
        imageLoader = new AvatarLoader(getActivity(), size);
        imageLoader.fadeInEnabled = true;
        imageLoader.setPlaceholder(R.drawable.default_channel);
        imageLoader.diskCacheEnabled = false;

        // Ad thumbnails are fetched square at ImageHolder's maximum size, with the disk cache off
        // and a high-priority HTTP fetcher.
        final int thumbnailSize = ImageHolder.getMaxImageSize(getResources());
        thumbnailLoader = new AdImageFetcher(getActivity(), thumbnailSize, thumbnailSize);
        thumbnailLoader.diskCacheEnabled = false;
        thumbnailLoader.setFetcher(new HttpFetcher(getActivity(), (MainActivity) getActivity(),
                true, 3600, HttpFetcher.Priority.HIGH));

        clientWaterfall = new AdRequestMediator(getActivity(), webViewPool, thumbnailLoader,
                ((MainActivity) getActivity()).dismissToast(), AdRequestMediator.RequestType.POST);
        requestId = AdRequestMediator.generateOpportunityId();

        // One memory cache serves both avatars and ad thumbnails; disableMonitors and onDetach
        // evict it.
        final ThumbnailCache.ImageLoaderConfig mMemoryCacheConfig = new ThumbnailCache.ImageLoaderConfig();
        mMemoryCacheConfig.setMemoryFraction(0.125f);
        memoryCache = ThumbnailCache.create(mMemoryCacheConfig, getActivity());
        imageLoader.setMemoryCache(memoryCache);
        thumbnailLoader.setMemoryCache(memoryCache);

        int listScrollPosition = 0;
        // With saved state, the filter and row are restored unless a refresh is pending, and the
        // mediator's waterfall is restored either way. A fresh start instead calls resetAds(true).
        if (savedInstanceState != null) {
            // Set the update Type before we add the spinner / listener
            if (!((MainActivity)getActivity()).hasPendingRefresh()) {
                // With a pending refresh, the saved filter is ignored and the list starts at row
                // 0.
                updateType = (ListOptions.ListFilter) savedInstanceState.getSerializable(updateTypeKey);
                listScrollPosition = savedInstanceState.getInt(listStateKey);
            } else {
                listScrollPosition = 0;
            }
            // Restore the client waterfall of the ad mediator
            AdRequestMediator mediator = clientWaterfall;
            String savedWaterfall = savedInstanceState.getString(mediator.waterfallSettingKey);
            if (savedWaterfall == null) {
                UiLogger.logDebug("%sRestore clienteWaterfall: Nothing saved", mediator.logPrefix);
            } else {
                try {
                    mediator.savedAdProviderSettings = new JSONArray(savedWaterfall);
                    mediator.restoringState = true;
                    UiLogger.logDebug("%sRestore clienteWaterfall: %s", mediator.logPrefix, mediator.savedAdProviderSettings.toString());
                } catch (JSONException e) {
                    UiLogger.logError("%sFailed to restore %s", mediator.logPrefix, e.getMessage());
                }
            }
        } else {
            //Clear the list of ads to show
            Alaska.getDataModel().resetAds(true);
        }
        FeedViewCache.reset();
        feedList.setOnTouchListener(touchListener);

        final View.OnClickListener newItemsClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiLogger.logGestureEvent("Feeds new updates refresh button clicked", UpdatesFragment.class);
                hideNewItemsButton();
                // A delay of 0 skips the spinner; the list scrolls to the top and ad placement
                // restarts.
                refreshFeeds(0 , true, true, true);
            }
        };

        newItemsButton = (Button)view.findViewById(R.id.new_feed_items_refresh_button);
        hideNewItemsButton();
        newItemsButton.setOnClickListener(newItemsClicked);

        // The handler works on this list and the main toolbar and calls back into populateMenu and
        // onMenuItemClicked.
        selectionHelper = new ContextualMenuHandler<FeedItem>(getActivity(), this, feedList, R.id.main_toolbar);

        statusBar = (PersonalStatusBar) view.findViewById(R.id.feeds_personal_status_emoticon);
        messageInput = statusBar.getMessageInput();
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean consumed = false;

                // Only the IME send action posts the status; other editor actions are not
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitStatusMessage();
                    consumed = true;
                }

                return consumed;
            }
        });
        statusBar.setOnActionClickedListener(statusBarListener);

        emoticonPanelLayout = (EmoticonPanelViewLayout) view.findViewById(R.id.feeds_list_root);
        emoticonPanelLayout.setEmoticonInputPanel(statusBar);
        // layoutListener removes itself after the first pass in which the fragment is attached to
        // a MainActivity.
        emoticonPanelLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        FrameLayout feed_lower_pane = (FrameLayout) view.findViewById(R.id.feed_lower_pane);
        statusBar.setCustomLowerPane(feed_lower_pane);

        setUpdateType(updateType); //first time set to receive events and build adapters
        // Skipped when a refresh is pending, leaving the list at the top.
        if (!((MainActivity)getActivity()).hasPendingRefresh()) {
            feedList.setSelection(listScrollPosition); //second time set scroll restore position
        }
        return view;
    }

    /**
     * Handles the toolbar spinner. The chosen row must be a ListOption within the adapter's count,
     * and the filter is only rebuilt when its value differs, so the setSelection in
     * setupFilterSpinner, which picks the current filter, leaves the adapter alone.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        super.onItemSelected(parent, view, position, id);
        ListOptions.ListOption typeItem = null;
        if ((getActivity() != null) && (position >= 0)) {
            Spinner spinner = (Spinner) getActivity().findViewById(R.id.bbm_toolbar);
            if ((spinner != null) && (spinner.getAdapter() != null)) {
                SpinnerAdapter adapter = spinner.getAdapter();
                if (position < adapter.getCount()) {
                    Object item = adapter.getItem(position);
                    typeItem = (item instanceof ListOptions.ListOption) ? (ListOptions.ListOption) item : null;
                }
            }
        }

        if ((typeItem != null) && (typeItem.value != updateType)) {
            // Popups are dismissed before the adapter is replaced.
            UiUtils.dismissPopups();
            UiLogger.logDebug("Filter Type selected:" + typeItem.value);
            setUpdateType((ListOptions.ListFilter) typeItem.value);
        }
    }
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // no op
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_updates_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    // Handle clicks on menu entries.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Invite is handed to the activity; the details entry clears the hasNewFeedNotification
        // global before opening the likes notification screen; anything else goes to the
        // superclass.
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.menu_invite:
                ((MainActivity) getActivity()).showInviteMenu();
                consumed = true;
                break;
            case R.id.menu_feeds_details:

                Intent intent = new Intent (context, FeedsLikesNotificationActivity.class);
                Alaska.getMainModel().setGlobal("hasNewFeedNotification", false);
                startActivity(intent);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The icon is rebuilt on every prepare: a badge layout or a plain one is inflated
        // according to notificationMonitor, turned into a drawable and set on the item.
        // notificationMonitor's compute invalidates the menu, which leads back here with the new
        // value.
        MenuItem wheelItem = menu.findItem(R.id.menu_feeds_details);
        if (wheelItem != null) {
            boolean hasNotification = false;
            if (notificationMonitor != null) {
                hasNotification = notificationMonitor.get();
            }
            int type = hasNotification
                    ? R.layout.likes_notifications_icon_badge_view
                    : R.layout.likes_notifications_icon_view;
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final View view = inflater.inflate(type, null);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon_feed_notification);
            if (hasNotification) {
                iconView.setImageResource(R.drawable.ic_light_notification);
            } else {
                iconView.setImageResource(R.drawable.ic_light_notification_none);
            }
            BadgeTextView badgeView = (BadgeTextView) view.findViewById(R.id.badge_text_view);
            if (badgeView != null) {
                badgeView.setStrokeColor(R.color.white);
            }
            Drawable drawable = UiUtils.viewToDrawable(getContext(), view);
            wheelItem.setIcon(drawable);
        }
        super.onPrepareOptionsMenu(menu);
    }

    // Adapter stats are only submitted once the view has been created.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onDestroyView() {
        // Strand ad payloads of the client ads are destroyed and set to null; addClientAds skips
        // null payloads, so these ads drop out of later builds.
        super.onDestroyView();
        // Release the native ads held by the client ads
        for(AdItem item: Alaska.getDataModel().clientAds.get()) {
            Object ad = item.payload;
            if(ad instanceof InMobiStrandAd){
                ((InMobiStrandAd)ad).destroy();
                item.payload = null;
            }
        }
    }

    /**
     * Starts what the visible tab needs, in this order: unpause the data model, unlock the
     * toolbar, start the mediator and trackers, start the filter, read-receipt, prefetch,
     * placement and featured-channel tasks, redraw ad web views, clear unread state, register
     * adapters, invalidate the current loader, drop pending handler work, restart the visible-ads
     * task, and send a feed request if the filter changed.
     */
    @Override
    public final void enableMonitors() {

        // The visit counter only grows on visits made while a refresh is pending.
        if (((MainActivity)getActivity()).hasPendingRefresh()) {
            EventTracker tracker = Alaska.getEventTracker();
            tracker.feedsVisitCount++;
            UiLogger.logDebug("Mixpanel Track Feeds Visits = %d", tracker.feedsVisitCount);
        }
        FeedsConfig.updateExpandedState();
        Alaska.getDataModel().setPaused(false);
        Alaska.getDataModel().getSetting("viewThreshold");

        final MainActivity activity = (MainActivity)getActivity();
        // The main fragment's toolbar lock is released while this tab is active.
        if (activity.mMainFragment != null) {
            activity.mMainFragment.toolbarLocked = false;
        }

        clientWaterfall.startMonitoring();
        Alaska.getEventTracker().startUpdateTracking();

        // Attach a tracker for the time spent in this tab.
        Alaska.getEventTracker().startTimer(EventTracker.Metric.TimeInRecentUpdatesTab);

        Alaska.getEventTracker().startWebViewTracking();
        Alaska.getEventTracker().inFeedsTab = true;
        filterMenuMonitor.start();

        readReceiptMonitor.start();

        // Reset before the ad runners start, so an ad placed during an earlier visit does not hold
        // back the first placement of this one.
        lastPositionedAdId = null;
        adPrefetchMonitor.start();

        // kick the whole ad insertion
        scrollRunMonitor.start();

        featuredChannelsConfigMonitor.start();

        // In-use web views are redrawn, and their visibility trackers restarted if inactive, since
        // disableMonitors stopped them.
        for (AdWebView webView : webViewPool.webViews) {
            if (webView.inUse) {
                webView.invalidate();
                webView.requestLayout();
            }
        }

        for (AdWebView webView : webViewPool.webViews) {
            if (webView.inUse) {
                if ((webView.visibilityTracker != null) && (!webView.visibilityTracker.active)) {
                    webView.visibilityTracker.start();
                }
            }
        }

        feedList.requestLayout();

        // Clear unread indicators only if no new posts were previously received.
        if (!hasNewUpdates) {
            Alaska.getMainModel().setGlobal("hasNewChannelUpdate", false);
            Alaska.getMainModel().setGlobal("hasNewUpdate", false);
            // request channel feeds immediately
            Alaska.getBbidModel().send(new SyncRequests.RefreshFeeds());
            markFirstChannelRead();
        }

        if (wrapperAdapter != null) {
            wrapperAdapter.register();
        }

        if (feedAdapter != null) {
            feedAdapter.resume();
        }

        // Only the loader behind the current filter is invalidated.
        switch (updateType) {
            case ALL :
                allUpdatesLoader.invalidate();
                break;
            case CHANNELS:
                channelUpdatesLoader.invalidate();
                break;
            case CONTACTS:
                contactUpdatesLoader.invalidate();
                break;
            default:
                break;
        }

        refreshLayout.setRefreshing(false);
        // This cancels a pending refresh runnable and any scroll retries; refreshRunnable must be
        // nulled along with it, or refreshFeeds would ignore every later call.
        handler.removeCallbacksAndMessages(null);
        refreshRunnable = null;

        // A VisibleAdsTask exists only after an ALL adapter was built, and it is restarted only if
        // inactive.
        if ((adBatchMonitor != null) && (!adBatchMonitor.active)) {
            adBatchMonitor.start();
        }

        // Refresh channel feeds when entering updates tab
        if ((isVisibleToUser()) && (loadedUpdateType != updateType)) {
            sendFeedRequest(updateType);
        }

    }

    /**
     * Undoes enableMonitors when the tab is left or paused: stops the mediator, trackers and every
     * placement and featured-channel task, ends selections, releases in-use ad web views, evicts
     * the image cache, pauses the adapters and drops pending handler work.
     */
    @Override
    public final void disableMonitors() {
        // Forget the loaded feed type unless the fragment is still visible
        if (!isVisibleToUser()) {
            loadedUpdateType = null;
        }

        if (clientWaterfall != null) {
            clientWaterfall.stopMonitoring();
        }

        // Cancel any contextual action mode if open.
        if (selectionHelper != null) {
            selectionHelper.finishActionMode();
        }

        Alaska.getEventTracker().stopTimer(EventTracker.Metric.TimeInRecentUpdatesTab);
        Alaska.getEventTracker().stopWebViewTracking();
        Alaska.getEventTracker().stopUpdateTracking();

        // Clear any displaying contextual mode
        if (feedList.getAdapter() instanceof MemberListAdapter) {
            MemberListAdapter listAdapter = (MemberListAdapter) feedList.getAdapter();
            if (listAdapter.wrapped instanceof UpdatesAdapter) {
                UpdatesAdapter.finishSelection(feedList, listAdapter);
            }
        }

        for (AdWebView webView : webViewPool.webViews) {
            if (webView.inUse) {
                webView.release();
                if (webView.visibilityTracker != null) {
                    webView.visibilityTracker.stop();
                }
            }
        }

        filterMenuMonitor.stop();
        readReceiptMonitor.stop();

        if(memoryCache != null) {
            memoryCache.evictAll();
        }
        // Every placement and featured-channel runner is stopped here, including those that are
        // started only by other runners.
        adPrefetchMonitor.stop();
        sponsoredPostMonitor.stop();
        scrollInsertMonitor.stop();
        lastPositionedAdMonitor.stop();
        batchRequestMonitor.stop();
        scrollRunMonitor.stop();
        featuredChannelsConfigMonitor.stop();
        featuredChannelsMonitor.stop();
        // The featured channels are asked of the core afresh on the next start; the store keeps
        // no registry of asked queries to drop here.

        if (((MainActivity)getActivity()).hasPendingRefresh()) {
            // A pending refresh scrolls back to the top, with false passed on as refreshFeeds'
            // userAction, and the pending marker is cleared afterwards.
            scrollToTopAndRefresh(false);
            Alaska.getAppModels().getPendingRefresh().clear();
        }

        if (wrapperAdapter != null) {
            wrapperAdapter.unregister();
        }

        if (feedAdapter != null) {
            feedAdapter.pause();
        }

        statusBar.hideInput();
        UiUtils.dismissPopups();
        refreshLayout.setRefreshing(false);

        handler.removeCallbacksAndMessages(null);
        refreshRunnable = null;

        if (adBatchMonitor != null) {
            adBatchMonitor.stop();
        }
    }
    @Override
    public void onResume() {
        // All work is done only while visible: an optional scroll to the top when the remote flag
        // is on and a refresh is pending, then enableMonitors, then clearing of the composer once
        // the activity reports the post as sent.
        UiLogger.logLifecycle("onResume", UpdatesFragment.class);

        if (isVisibleToUser()) {
            if(RemoteConfig.getInstance().getBoolean("enable_feeds_picture_post_scroll_to_top") && ((MainActivity)getActivity()).hasPendingRefresh()) {
                scrollToTopAndRefresh(true);
            }

            enableMonitors();

            if (messageInput != null && !TextUtils.isEmpty(messageInput.getText().toString())){
                // The input text, the activity's saved draft and its sent flag are cleared
                // together.
                if (((MainActivity)getActivity()).mPostSent) {
                    messageInput.setText("");
                    MainActivity activity = (MainActivity) getActivity();
                    activity.mPostText = "";
                    activity.mPostSent = false;
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        UiLogger.logLifecycle("onPause", UpdatesFragment.class);
        // Monitors are stopped before the superclass pause runs.
        disableMonitors();
        super.onPause();
    }
    @Override
    public void onSaveInstanceState(final Bundle state) {
        UiLogger.logLifecycle("onSaveInstanceState", UpdatesFragment.class);
        super.onSaveInstanceState(state);

        // The filter, the first visible row and the mediator's waterfall are what onCreateView
        // reads back.
        state.putSerializable(updateTypeKey, updateType); //Save a copy on the state bundle
        state.putInt(listStateKey, feedList.getFirstVisiblePosition());

        clientWaterfall.saveState(state);
    }

    @Override
    public void onDestroy() {
        UiLogger.logLifecycle("onDestroy", UpdatesFragment.class);
        // notificationMonitor is disposed and nulled; onPrepareOptionsMenu checks for null and
        // then shows the plain icon.
        if (notificationMonitor != null) {
            notificationMonitor.dispose();
            notificationMonitor = null;
        }
        super.onDestroy();
    }
    /**
     * Called when a fragment is no longer attached to its activity.  This
     * is called after {@link #onDestroy()}.
     */
    @Override
    public void onDetach() {
        UiLogger.logLifecycle("onDetach", UpdatesFragment.class);
        // Post-view stats are submitted only for the filters that show channel posts, ALL and
        // CHANNELS.
        switch(updateType) {
            case ALL :
            case CHANNELS:
                if (feedAdapter != null) {
                    submitAdapterStats(feedAdapter);
                }
                break;
            default:
                break;
        }
        if(imageLoader != null) {
            imageLoader.clear();
            imageLoader.release();
        }

        if(memoryCache != null) {
            memoryCache.evictAll();
        }

        // Every pooled web view is blanked and cleaned up, the ads they held are deleted from the
        // stored ads, and the pool is emptied and initialized again.
        if (this.webViewPool != null) {
            AdWebViewPool pool = this.webViewPool;
            if (pool.webViews.size() == 0) {
                UiLogger.logDebug(AdWebViewPool.TAG + "Nothing in pool to clear");
            } else {
                List<String> adIds = new ArrayList<>();
                for (AdWebView webView : pool.webViews) {
                    adIds.add(webView.adId);
                    webView.loadUrl("about:blank");
                    webView.cleanUp();
                }
                pool.webViews.clear();
                UiLogger.logDebug(AdWebViewPool.TAG + "Removing all pool ads");
                AdConfigs.deleteAds(adIds);
            }
            this.webViewPool.initialize();
        }

        // List callbacks are detached first; then the adapters are cleared, paused, disposed and
        // set to null.
        if (feedList != null) {
            feedList.setOnTouchListener(null);
            feedList.setOnItemClickListener(null);
            feedList.setOnItemLongClickListener(null);
            feedList.setOnScrollListener(null);
        }
        if (feedAdapter != null) {
            feedAdapter.clearCaches();
            feedAdapter.pause();
            feedAdapter = null;
        }
        if (wrapperAdapter != null) {
            wrapperAdapter.dispose();
            wrapperAdapter = null;
        }
        feedList.setAdapter(null);
        feedList.removeAllViewsInLayout();

        messageInput.setOnEditorActionListener(null);
        messageInput.setOnFocusChangeListener(null);
        messageInput.addTextChangedListener(null);
        messageInput.setOnKeyListener(null);
        messageInput = null;

        if(clientWaterfall != null) {
            clientWaterfall.stopLoadingAds();
            clientWaterfall = null;
        }

        if(emoticonPanelLayout != null) {
            emoticonPanelLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            emoticonPanelLayout.removeAllViewsInLayout();
            emoticonPanelLayout = null;
        }
        statusBar.setOnActionClickedListener(null);
        PersonalStatusBar bar = statusBar;
        if (bar.emoticonButton != null) {
            bar.emoticonButton.setOnTouchListener(null);
            bar.emoticonButton = null;
        }
        statusBar.removeAllViews();
        statusBar = null;


        // The selection helper is released, and then the three loaders are disposed.
        selectionHelper.release();

        if (allUpdatesLoader != null) {
            allUpdatesLoader.dispose();
        }

        if (contactUpdatesLoader != null) {
            contactUpdatesLoader.dispose();
        }

        if (channelUpdatesLoader != null) {
            channelUpdatesLoader.dispose();
        }

        super.onDetach();

    }

    /**
     * Send posts the status just like the IME action. Tapping the avatar opens a picker dialog
     * with a gallery and a camera choice, each ignored once context is null, and stores the
     * current text in the activity's mPostText.
     */
    private final PersonalStatusBar.OnActionClickedListener statusBarListener = new PersonalStatusBar.OnActionClickedListener() {

        @Override
        public void onSendClicked() {
            submitStatusMessage();
        }

        @Override
        public void onAvatarClicked() {
            UiUtils.showImagePicker(context, new PhotoSourceDialog.Options.OnSelectedListener() {

                @Override
                public void onSelected() {
                    if (context != null) {
                        UiUtils.startImagePicker(getActivity(), 23, 26);
                    }
                }
            }, new PhotoSourceDialog.Options.OnSelectedListener() {

                @Override
                public void onSelected() {
                    if (context != null) {
                        ((MainActivity) context).takePhoto(23);
                    }
                }
            });
            if (messageInput != null) {
                final String text = messageInput.getText().toString();
                ((MainActivity) getActivity()).mPostText = text;
            }
        }
    };

    /**
     * Respond to global layout changes
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs until the fragment is attached to a MainActivity. It then tells the emoticon
            // panel how much height the action bar and tab strip take, and removes itself; e.g. a
            // 56 px bar and a 48 px tab strip give 104, and a missing tab strip counts as 0.
            if (isAdded() && (getActivity() != null) && (getActivity() instanceof MainActivity)) {
                android.support.v7.app.ActionBar actActionBar = ((MainActivity) getActivity()).getDelegate().getSupportActionBar();

                if (actActionBar != null) {
                    int heightDifference = actActionBar.getHeight();
                    View bbmTabstrip = getActivity().findViewById(R.id.main_tabstrip);
                    int tabstripHeight = bbmTabstrip != null ? bbmTabstrip.getHeight() : 0;
                    emoticonPanelLayout.setViewHeightDeduction(tabstripHeight + heightDifference);
                }
                emoticonPanelLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    /**
     * Sets the personal message only when it is non-empty and differs from the current one; the
     * input is cleared, the keyboard hidden and the feed refreshed from the top in every case.
     */
    private void submitStatusMessage() {
        final String newPersonalMessage = messageInput.getText().toString();

        if (!StringUtils.isEmpty(newPersonalMessage)) {
            if (!newPersonalMessage.equals(repository.getMyUser().personalMessage)) {
                repository.setPersonalMessage(newPersonalMessage);
            }
        }

        messageInput.getText().clear();
        statusBar.hideInput();
        scrollToTopAndRefresh(true);
        UiUtils.hideKeyboard(getActivity(), true);
    }

    private boolean isListScrolledPastEnd() {
        boolean isScrolledPastEnd = false;

        // Compare the bottom of the last visible child with the bottom of the list.
        int lastItemViewBottom = feedList.getChildCount() == 0 ? 0 : feedList.getChildAt(feedList.getChildCount() - 1).getBottom();
        if (feedList.getBottom() < lastItemViewBottom) {
            isScrolledPastEnd = true;
        }

        return isScrolledPastEnd;
    }

    @Override
    public final void refreshData() {
        // The host's refresh entry; the true passed here becomes refreshFeeds' userAction.
        scrollToTopAndRefresh(true);
    }

    /**
     * Scroll to the top of the newsfeed and show refreshing icon
     */
    private void scrollToTopAndRefresh(final boolean fetchAds) {
        // Posted to the UI thread: it opens the status bar, jumps to row 0 and refreshes with no
        // delay, scrolling and ad restart, passing fetchAds on as refreshFeeds' userAction.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    touchListener.showStatusBar();
                    if (feedList != null) {
                        feedList.setSelection(0);
                    }
                    refreshFeeds(0, true, true, fetchAds);
                }
            });
        }
    }


    @Override
    public final boolean onMenuItemClicked(final MenuItem menuItem, final ArrayList selection) {
        // Only a single selection is handled, by the item itself; any other count returns false.
        return selection.size() == 1 ? ((FeedItem) selection.get(0)).onMenuItemClicked(menuItem.getItemId(), getActivity()) : false;
    }
    @Override
    public final void populateMenu(final ActionMode actionMode, final Menu menu, final ArrayList selectedItems) {
        // The first selected item drives the menu. Without copy text the action mode ends;
        // otherwise the menu is rebuilt in single-choice mode with the copy and item actions and
        // the item's title.
        final int numSelectedItems = selectedItems.size();
        if (numSelectedItems > 0) {
            final FeedItem lastItem = (FeedItem) selectedItems.get(0);
            if (lastItem.getCopyText() == null) {
                selectionHelper.finishActionMode();
            } else {
                menu.clear();
                selectionHelper.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                if (numSelectedItems == 1) {
                    // show copy actions
                    ContextualMenuHandler.addCopyAction(lastItem.getCopyText(), actionMode, menu);
                    // (and custom options)
                    lastItem.addMenuItems(menu, getActivity());
                    selectionHelper.setHeaderTitle(lastItem.getTitle(getActivity()));
                }
            }
        }
    }

    /**
     * Switches the filter: the old adapters are unregistered and their post views sent, a new
     * UpdatesAdapter over the matching loader is wrapped and set on the list, and the new-update
     * state is reset. A null filter is logged and treated as ALL. A feed request goes out only
     * while visible.
     */
    private void setUpdateType(ListOptions.ListFilter newType) {
        if(newType == null){
            newType = ListOptions.ListFilter.ALL;
            UiLogger.logError("Get null from types at setCurrentUpdateType()", getClass());
        }
        switch(newType) {
            case ALL: {
                clearWrapperAdapter();
                releaseAdapter();
                createAllUpdatesAdapter();
                break;
            }
            case CHANNELS:
                releaseChannelAdapter();
                clearWrapperAdapter();

                feedAdapter = new UpdatesAdapter(channelUpdatesLoader, getActivity(), imageLoader, memoryCache, webViewPool,
                        ((MainActivity) getActivity()).mWindowFocus, scrollListener, this, Alaska.getInstance().getAppComponent().getRequestQueue());
                wrapperAdapter = new MemberListAdapter(context, feedAdapter);

                // Hide list separator line when channels are disabled.
                if (Alaska.getMainModel().getChannelsJoinStatus() == ChannelUtils.JoinStatus.STATUS_DISABLED) {
                    // Only the CHANNELS branch changes the divider.
                    feedList.setDivider(null);
                }

                // set adapter and bind listeners
                feedList.setAdapter(wrapperAdapter);
                feedList.setOnScrollListener(scrollListener);
                feedList.setRecyclerListener(new AbsListView.RecyclerListener() {
                    @Override
                    public void onMovedToScrapHeap(View view) {
                        View adView = MemberListAdapter.unwrap(view);
                        unbindAdView(adView);
                    }
                });
                break;
            case CONTACTS: {
                // CONTACTS binds no scroll or recycler listener of its own; the list keeps
                // whatever an earlier ALL or CHANNELS adapter bound.
                releaseChannelAdapter();
                releaseAdapter();
                // set adapter and bind listeners
                feedAdapter = new UpdatesAdapter(contactUpdatesLoader, getActivity(), imageLoader, memoryCache, webViewPool,
                        ((MainActivity) getActivity()).mWindowFocus, scrollListener, this, Alaska.getInstance().getAppComponent().getRequestQueue());
                wrapperAdapter = new MemberListAdapter(context, feedAdapter);
                feedList.setAdapter(wrapperAdapter);
                break;
            }
            default:
                clearWrapperAdapter();
                releaseAdapter();
                createAllUpdatesAdapter();
                break;
        }
        // Reset after the adapter swap, so the first build for the new filter returns its full
        // list and the button stays hidden.
        updateType = newType;
        hasNewUpdates = false;
        previousOutputList = null;
        lastNewUpdateTime = 0;
        hideNewItemsButton();
        refreshLayout.setRefreshing(false);

        if (isVisibleToUser()) {
            sendFeedRequest(newType);
        }

    }

    /**
     * Sends an analytics event whose name selects the feed and whose properties come from
     * FeedsRequests, then records the filter as loaded; enableMonitors compares against this
     * value.
     */
    private void sendFeedRequest(final ListOptions.ListFilter newType) {
        switch (newType) {
            case ALL: {
                AnalyticsTracker tracker = requestManager;
                BBMEvent.Builder builder = new BBMEvent.Builder();
                builder.eventName = "BBMFeeds::all::get";
                builder.properties = FeedsRequests.createFeedParams();
                tracker.track(builder.build());
                break;
            }
            case CHANNELS: {
                AnalyticsTracker tracker = requestManager;
                BBMEvent.Builder builder = new BBMEvent.Builder();
                builder.eventName = "BBMFeeds::channels::get";
                builder.properties = FeedsRequests.createFeedParams();
                tracker.track(builder.build());
                break;
            }
            case CONTACTS: {
                AnalyticsTracker tracker = requestManager;
                BBMEvent.Builder builder = new BBMEvent.Builder();
                builder.eventName = "BBMFeeds::contacts::get";
                builder.properties = FeedsRequests.createFeedParams();
                tracker.track(builder.build());
                break;
            }
            default:
                break;
        }
        loadedUpdateType = newType;
    }

    /**
     * Unregisters the wrapper and sends the current adapter's post views before a new adapter
     * takes its place.
     */
    private void releaseChannelAdapter() {
        if (wrapperAdapter != null) {
            wrapperAdapter.unregister();
        }

        if (feedAdapter != null) {
            submitAdapterStats(feedAdapter);
        }
    }

    private void clearWrapperAdapter() {
        if (wrapperAdapter != null) {
            wrapperAdapter.unregister();
        }
    }

    private void releaseAdapter() {
        if (wrapperAdapter != null) {
            wrapperAdapter.unregister();
        }

        if (feedAdapter != null) {
            submitAdapterStats(feedAdapter);
        }
    }

    /**
     * Builds the ALL adapter, binds the scroll listener and the recycler listener that releases ad
     * web views, and replaces the VisibleAdsTask with one tied to the new adapter.
     */
    private void createAllUpdatesAdapter() {
        feedAdapter = new UpdatesAdapter(allUpdatesLoader, getActivity(), imageLoader, memoryCache, webViewPool,
                ((MainActivity) getActivity()).mWindowFocus, scrollListener, this, Alaska.getInstance().getAppComponent().getRequestQueue());
        wrapperAdapter = new MemberListAdapter(context, feedAdapter);

        // set adapter and bind listeners

        feedList.setAdapter(wrapperAdapter);
        feedList.setOnScrollListener(scrollListener);
        feedList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                View adView = MemberListAdapter.unwrap(view);
                unbindAdView(adView);
            }
        });

        // Replace any previous visible ads task.
        if (adBatchMonitor != null) {
            adBatchMonitor.stop();
            adBatchMonitor = null;
        }
        adBatchMonitor = new VisibleAdsTask(scrollListener, Alaska.getInstance().getAppComponent().getRequestQueue(), feedAdapter);
        adBatchMonitor.start();
    }

    /**
     * Sends the collected channel post views of the adapter and resets them.
     */
    private void submitAdapterStats(UpdatesAdapter adapter) {
        // Skipped until onViewCreated. It sends one post-views request per channel with a non-null
        // id list, then gives the adapter a fresh map with initial capacity 32, even when nothing
        // was sent.
        if (viewCreated && (adapter != null)) {
            HashMap<String, ArrayList<String>> batchList = adapter.postIdsByChannel;
            if (batchList.size() > 0) {
                for (String channelId : batchList.keySet()) {
                    final ArrayList<String> postIds = batchList.get(channelId);
                    if (postIds != null) {
                        final ChannelConstants.ChannelKind.PostViewsRequest viewCommand =
                                DataStore.AppRequestFactory.createPostViewsRequest(channelId, postIds);
                        Alaska.getMainModel().send(viewCommand);
                    }
                }
            }
            adapter.postIdsByChannel = new HashMap<>(32);
        }
    }

    @Override
    public final boolean isFragmentVisible() {
        return isVisibleToUser();
    }

    // Animate the appearance and disappearance of the New Items button
    private void hideNewItemsButton() {
        // The enabled flag doubles as the shown state: disabling at once stops a second hide from
        // starting another shrink, and the button is set to GONE when the 100 ms shrink ends.
        if ((newItemsButton != null) && (newItemsButton.isEnabled())) {
            newItemsButton.setEnabled(false); // disable while it's shrinking
            final ObjectAnimator shrinkX = ObjectAnimator.ofFloat(newItemsButton, "scaleX", 1f, 0f);
            final ObjectAnimator shrinkY = ObjectAnimator.ofFloat(newItemsButton, "scaleY", 1f, 0f);
            final AnimatorSet shrinkSet = new AnimatorSet();
            shrinkSet.playTogether(shrinkX, shrinkY);
            shrinkSet.setInterpolator(accelerateInterpolator);
            shrinkSet.setDuration(100);
            // hide the button after it's no longer visible
            shrinkSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // empty
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    newItemsButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // empty
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // empty
                }
            });
            shrinkSet.start();
        }
    }

    private void showNewItemsButton() {
        // Only a disabled, that is hidden, button is shown; it is made visible and enabled before
        // a 200 ms grow from zero scale.
        if ((newItemsButton != null) && (!newItemsButton.isEnabled())) {
            newItemsButton.setVisibility(View.VISIBLE);
            newItemsButton.setEnabled(true);
            final ObjectAnimator shrinkX = ObjectAnimator.ofFloat(newItemsButton, "scaleX", 0f, 1f);
            final ObjectAnimator shrinkY = ObjectAnimator.ofFloat(newItemsButton, "scaleY", 0f, 1f);
            final AnimatorSet shrinkSet = new AnimatorSet();
            shrinkSet.playTogether(shrinkX, shrinkY);
            shrinkSet.setInterpolator(overshootInterpolator);
            shrinkSet.setDuration(200);
            shrinkSet.start();
        }
    }



    /**
     * Turns a freshly collected list into what the adapter shows. Missing data returns the
     * previous output, or an empty list, without sorting. Complete data is sorted newest first;
     * for the filter on screen, the new head is compared with the displayed head and, when newer,
     * the button shows and the new list is trimmed to the old head so nothing moves until the user
     * refreshes.
     */
    private ArrayList<FeedItem> buildFeedOutput(ArrayList<FeedItem> outputList, ListOptions.ListFilter sourceList, boolean missingData) {
        // If data is missing, keep showing the previous list
        if (missingData) {
            if (previousOutputList != null) {
                UiLogger.logInfo("Feeds: Missing feeds data, return previous output list");
                outputList = previousOutputList;
            }
            else {
                UiLogger.logInfo("Feeds: Missing feeds data, return empty output list");
                outputList = new ArrayList<>();
            }
        }
        else {
            // The sort reorders the collected list in place, and this same list object can become
            // previousOutputList.
            UiLogger.logInfo("Feeds: No missing feeds data");
            // sort all items
            Collections.sort(outputList, updateComparator);
            // If this is the list the user is looking at, try to notify them when there's a new update.
            if (sourceList == updateType) {
                UiLogger.logInfo("Feeds: Sorted feeds data");
                // a newest post written by the user itself is no new update
                boolean isTopUpdateBySelf = false;
                // A newest item from the local user's own contact entry is not announced as new.
                if(outputList.size() > 0) {
                    FeedItem topItem =  outputList.get(0);
                    if (topItem.type == FeedItemType.CONTACT) {
                        ContactFeedItem contactFeedItem = (ContactFeedItem) topItem;
                        String selfUserId = Alaska.getMainModel().localUri();
                        if (ObjectUtils.equals(contactFeedItem.contact.uri, selfUserId)) {
                            UiLogger.logDebug("Top Feed item is from self");
                            isTopUpdateBySelf = true;
                        }
                    }
                }
                if (isVisibleToUser() &&
                        (!isTopUpdateBySelf) &&
                        previousOutputList != null &&
                        outputList.size() > 0 &&
                        previousOutputList.size() > 0) {

                    long outTime = outputList.get(0).timestamp;
                    long displayedTime = previousOutputList.get(0).timestamp;
                    // For these types the time is cut to whole seconds before comparing; e.g.
                    // 1,234,567 and 1,234,100 both become 1,234,000, count as equal, and show no
                    // button.
                    if((outputList.get(0).type == FeedItemType.CONTACT) ||
                            (outputList.get(0).type == FeedItemType.GROUP) ||
                            (outputList.get(0).type == FeedItemType.AD) ||
                            (outputList.get(0).type == FeedItemType.ADMOB_NATIVE_CONTENT) ||
                            (outputList.get(0).type == FeedItemType.ADMOB_NATIVE_APP_INSTALL) ||
                            (outputList.get(0).type == FeedItemType.ADMOB_BANNER) ||
                            (outputList.get(0).type == FeedItemType.FACEBOOK_NATIVE_AD)){
                        outTime = (outTime / 1000) * 1000;
                    }
                    if((previousOutputList.get(0).type == FeedItemType.CONTACT) ||
                            (previousOutputList.get(0).type == FeedItemType.GROUP) ||
                            (previousOutputList.get(0).type == FeedItemType.AD) ||
                            (previousOutputList.get(0).type == FeedItemType.ADMOB_NATIVE_CONTENT) ||
                            (previousOutputList.get(0).type == FeedItemType.ADMOB_NATIVE_APP_INSTALL) ||
                            (previousOutputList.get(0).type == FeedItemType.ADMOB_BANNER) ||
                            (previousOutputList.get(0).type == FeedItemType.FACEBOOK_NATIVE_AD)){
                        displayedTime = (displayedTime / 1000) * 1000;
                    }

                    // Check if there is new feed item.
                    if (outTime != 0 && displayedTime != 0) {

                        // A zero time on either side skips detection, and the full list is shown.
                        if (outTime > displayedTime) {
                            UiLogger.logInfo("Feeds: New updates! + outTime=" + outTime
                                    + " displayedTime=" + displayedTime
                                    + " prevTime" + lastNewUpdateTime
                                    + " outSize=" + outputList.size()
                                    + " prevSize=" + previousOutputList.size());
                            hasNewUpdates = true;
                            // The button pops only for a head newer than the one last announced,
                            // and not while the refresh spinner shows.
                            if (outTime > lastNewUpdateTime && !refreshLayout.isRefreshing()) {
                                UiLogger.logDebug("Show new updates/refresh button");
                                showNewItemsButton();
                                lastNewUpdateTime = outTime;
                            }
                            // keep the displayed list until the user refreshes
                            final String previouslyDisplayItemId = previousOutputList.get(0).getId();
                            // Leading items are removed until the old head's id comes first or the
                            // list runs out; e.g. new heads A and B above old head C leave C
                            // first, and the trimmed list becomes the next baseline.
                            while (!outputList.get(0).getId().equals(previouslyDisplayItemId)) {
                                outputList.remove(0);
                                if (outputList.size() == 0) {
                                    break;
                                }
                            }
                            previousOutputList = outputList;
                            return previousOutputList;
                        }
                    }
                }

                // set new "previous" feed item.
                UiLogger.logInfo("Feeds: Return full output list");
                // A full build clears the held-back state and the button, becomes the baseline,
                // and records each contact photo with the adapter.
                hasNewUpdates = false;
                hideNewItemsButton();
                previousOutputList = outputList;

                // Update presence in the adapter when populating list
                for (FeedItem item : outputList) {
                    if (item.type == FeedItemType.CONTACT) {
                        ContactFeedItem contactFeedItem = (ContactFeedItem) item;
                        if(feedAdapter != null) {
                            feedAdapter.recordAvatarUpdate(contactFeedItem.photo);
                        }
                    }
                }
            }
        }
        return outputList;
    }

    private void setupFilterSpinner(
            ArrayList<ListOptions.ListOption> typesList, final int currentSelection, final String title) {

        // Without an AppCompatActivity host nothing is installed.
        if ((typesList.size() < 0) || !(getActivity() instanceof android.support.v7.app.AppCompatActivity)) {
            return;
        }

        android.support.v7.app.AppCompatActivity actActivity = (android.support.v7.app.AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar)actActivity.findViewById(R.id.main_toolbar);
        // A spinner left from an earlier call is removed by id, so only one sits in the toolbar.
        View oldSpinner = toolbar.findViewById(R.id.bbm_toolbar);

        // Remove any views previous set for the spinner
        if (oldSpinner != null) {
            toolbar.removeView(oldSpinner);
        }

        // Add a new spinner to display the type of list we've gotten
        final android.support.v7.widget.AppCompatSpinner updatesSpinner =
                new android.support.v7.widget.AppCompatSpinner(
                        actActivity.getSupportActionBar().getThemedContext());
        if (updatesSpinner.getLayoutParams() == null) {
            updatesSpinner.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (messageRepository.check("chat_new_bubble_enabled")) {
            updatesSpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_light_arrow_down));
        }
        updatesSpinner.setId(R.id.bbm_toolbar);
        // The fragment is the selection listener; onItemSelected ignores a selection of the
        // current filter.
        updatesSpinner.setOnItemSelectedListener(this);
        toolbar.addView(updatesSpinner);
        TextView titleView = MonitoredFragment.findTitleTextView(toolbar);
        // Clicks on the toolbar title open the spinner as well.
        if (titleView != null) {
            // clicking the title opens the spinner
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updatesSpinner.performClick();
                }
            });
        }
        SpinnerAdapter2 adapter = new SpinnerAdapter2(actActivity.getSupportActionBar().getThemedContext(), typesList.toArray());
        adapter.setDropDownViewResource(R.layout.nav_spinner_dropdown_item);
        updatesSpinner.setAdapter(adapter);

        // Update title and force selection.
        super.setActionBarTitle( title);
        // The title is set before the selection is forced to the current filter's row.
        updatesSpinner.setSelection(currentSelection);
        updatesSpinner.setVisibility(View.VISIBLE);
    }

    /** Scrolls the feed smoothly to the row at position (the refresh and insert tasks use it). */
    static void scrollToPosition(UpdatesFragment fragment, int position) {
        if (fragment.feedList != null) {
            fragment.feedList.smoothScrollToPositionFromTop(position, 0);
        }
    }

    /** Ends a pull-to-refresh: the spinner stops. */
    static void finishRefresh(UpdatesFragment fragment) {
        if (fragment.refreshLayout != null) {
            fragment.refreshLayout.setRefreshing(false);
        }
    }

    /** Lets go of the ad a recycled row showed. */
    static void releaseView(UpdatesFragment fragment, View view) {
        // Only rows tagged with a SponsoredAdHolder are affected.
        fragment.unbindAdView(view);
    }

    private void recursiveSmoothScrollToTop(final int attempt) {
        // Tries up to 10 smooth scrolls 100 ms apart; if row 0 is still not first after that, the
        // list jumps there. Once row 0 is first, one more smooth scroll aligns it with the top.
        // The status bar opens in both cases.
        if (attempt >= 10) {
            feedList.setSelection(0);
            touchListener.showStatusBar();
        } else if (feedList.getFirstVisiblePosition() == 0) {
            feedList.smoothScrollToPositionFromTop(0, 0);
            touchListener.showStatusBar();
        } else {
            UiLogger.logDebug("Try recursiveSmoothScrollToTop " + attempt);
            feedList.smoothScrollToPositionFromTop(0, 0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recursiveSmoothScrollToTop(attempt + 1);
                }
            }, 100L);
        }
    }

    private void insertAd(final SponsoredAd ad, final long outtime) {
        if (clientWaterfall == null) {
            UiLogger.logDebug("The AdRequestMediator should not be null. User left context");
        } else {
            if (requestId == null) {
                requestId = AdRequestMediator.generateOpportunityId();
            }
            // The ad's position is its timestamp as a string, sent with the opportunity id; a
            // missing id is generated first. The recorded insert notes whether the ad came from a
            // mediator other than this fragment's.
            Alaska.getDataModel().requestListChange(ad.id, Long.toString(outtime), requestId);
            AdActionRecorder.recordInsertedAction(
                    ad,
                    TrackingEvents.TrackAd.AdContext.Banner,
                    !ad.mediatorId.equals(clientWaterfall.mediatorId));
        }
    }

    /**
     * Positions the first client ad whose expiresAt is still 0 by storing outTime in that field;
     * addClientAds later includes ads with a positive expiresAt and a payload, which is how it
     * enters the feed. Returns false when every client ad is already positioned.
     */
    private static boolean insertClientAd(final long outTime) {

        List<AdItem> clientAdList = Alaska.getDataModel().clientAds.get();
        final int outputListLength = Alaska.getDataModel().clientAds.size();

        for (int i=0; i < outputListLength; i++) {
            AdItem currentAd = clientAdList.get(i);
            if (currentAd.expiresAt != 0) {
                continue;
            }
            currentAd.expiresAt = outTime;
            Alaska.getDataModel().clientAds.set(i, currentAd);
            UiLogger.logDebug("ClientAd: Successfully positioned ClientAd: " + currentAd.adId + " at position  " + outTime);
            AdActionRecorder.recordInsertedAdInfo(currentAd, false);
            return true;
        }

        UiLogger.logInfo("ClientAd: Missed ad insert opportunity position=" + outTime
            + " since no clientAd unordered in cache");
        return false;
    }

    private void requestNextAd() {
        if (clientWaterfall != null) {
            clientWaterfall.requestAd(0, false);
            // The mediator's opportunity id replaces requestId, so the next insertAd sends it.
            requestId = clientWaterfall.opportunityId;
        }
    }

    /**
     * Chooses and stores three featured channels and where their card sits in the ALL list.
     * Pending config or data means retry; missing or invalid config, a disabled feature, a feed
     * shorter than the index, or fewer than three followed channels end it. Earlier choices that
     * are still valid are kept, and the schedule decides whether position and set are refreshed or
     * only dropped choices are replaced.
     */
    private final TaskRunner featuredChannelsMonitor = new TaskRunner() {


        @Override
        protected boolean runUntilTrue() throws TaskException {
            AdSetting enabledS = Alaska.getDataModel().getSetting("featuredChannelsFeedEnabled");
            AdSetting highActivityFreqS = Alaska.getDataModel().getSetting("featuredChannelsFeedHighActivityFreq");
            AdSetting highActivityFreqTimeS = Alaska.getDataModel().getSetting("featuredChannelsFeedHighActivityTimeFreq");
            AdSetting indexS = Alaska.getDataModel().getSetting("featuredChannelsFeedIndex");
            AdSetting lowActivityFreqTimeS = Alaska.getDataModel().getSetting("featuredChannelsFeedLowActivityTimeFreq");

            // some config is still pending, retry in a while
            if ((enabledS.state == TriState.MAYBE) ||
                (highActivityFreqS.state == TriState.MAYBE) ||
                (highActivityFreqTimeS.state == TriState.MAYBE) ||
                (indexS.state == TriState.MAYBE) ||
                (lowActivityFreqTimeS.state == TriState.MAYBE)) {
                return false;
            }

            // some config is missing
            if ((enabledS.state == TriState.NO) ||
                (highActivityFreqS.state == TriState.NO) ||
                (highActivityFreqTimeS.state == TriState.NO) ||
                (indexS.state == TriState.NO) ||
                (lowActivityFreqTimeS.state == TriState.NO)) {
                UiLogger.logError("featured channel feed missing config");
                return true;
            }

            boolean enabled = enabledS.json.optBoolean("value");
            int highActivityFreq = highActivityFreqS.json.optInt("value");
            // Both time settings are seconds turned into milliseconds; e.g. 3600 becomes
            // 3,600,000.
            long highActivityFreqTime = highActivityFreqTimeS.json.optLong("value") * 1000L;
            int index = indexS.json.optInt("value");
            long lowActivityFreqTime = 1000L * lowActivityFreqTimeS.json.optLong("value");
            List<FeedItem> cachedFeeds = allUpdatesLoader.get();
            int cachedFeedsSize = cachedFeeds.size();
            long currentTimestamp = System.currentTimeMillis();
            long lastFeaturedChannelRefreshTime = Alaska.getSettings().getFeaturedChannelsRefreshTime();

            if(!enabled) {
                UiLogger.logError("featured channel feed disabled but this should not be run");
                return true;
            }

            // sanity check
            if((highActivityFreq < 0) ||
               (index < 0) ||
               (highActivityFreqTime < 0) ||
               (lowActivityFreqTime < 0)
               ) {
                UiLogger.logError("featured channel feed config is wrong, aborting");
                return true;
            }

            QueryResult response = repository.getChannelMembers();
            // Channel members must be loaded and the feed non-empty; otherwise the task retries.
            if(response.isPending() || cachedFeedsSize == 0) {
                return false;
            }

            if(index >= cachedFeedsSize) {
                UiLogger.logDebug("featured channel feed not enough updates");
                return true;
            }

            @SuppressWarnings("unchecked")
            List<ChannelMember> channelMembers = (List<ChannelMember>)response.get();

            // A card holds three channels, so fewer followed channels end the task.
            if(channelMembers.size() < 3) {
                UiLogger.logError("featured channel list is smaller than 3");
                return true;
            }

            @SuppressWarnings("unchecked")
            HashSet<String> previousFeaturedChannelIds = (HashSet<String>)Alaska.getSettings().getFeaturedChannelIds();
            HashSet<String> featuredChannelIds = new HashSet<String>();

            ArrayList<String> followedChannelIds = new ArrayList<String>();
            for(ChannelMember channelMember: channelMembers) {
                followedChannelIds.add(channelMember.channelUri);
            }

            // Keep the previous featured channels that are still valid
            boolean drawNewFeaturedChannels = false;

            // An earlier choice stays only if it exists, is still followed, and is neither hidden
            // nor invisible; any other case asks for a replacement, and unknown existence makes
            // the task retry.
            for(String featuredChannelId: previousFeaturedChannelIds) {
                Channel channel = repository.getChannel(featuredChannelId);
                if(channel.exists == TriState.MAYBE) {
                    return false;
                }
                if(channel.exists == TriState.NO) {
                    drawNewFeaturedChannels = true;
                    continue;
                }
                if(!followedChannelIds.contains(featuredChannelId)) {
                    drawNewFeaturedChannels = true;
                    continue;
                }
                if(!channel.hidden && !channel.invisible) {
                    featuredChannelIds.add(featuredChannelId);
                    continue;
                }
                drawNewFeaturedChannels = true;
            }

            // many updates since the last refresh mean a high activity period
            boolean highActivity = cachedFeedsSize > highActivityFreq
                    ? cachedFeeds.get(highActivityFreq).timestamp > lastFeaturedChannelRefreshTime : false;
            // High activity means the row at index highActivityFreq is newer than the last
            // refresh; e.g. highActivityFreq 10 with row 10 newer means at least 11 updates since
            // then.
            long newFeaturedChannelPosition = 0L;
            boolean shiftingInput;
            // There is no shift while the last refresh lies within the low-activity time and,
            // under high activity, also within the high-activity time. Otherwise the card moves to
            // row index's timestamp plus 1, so the newest-first sort puts it just before that row;
            // e.g. index 5 makes it element 5.
            if(lastFeaturedChannelRefreshTime != 0L
                    && currentTimestamp - lastFeaturedChannelRefreshTime <= lowActivityFreqTime
                    && (!highActivity || currentTimestamp - lastFeaturedChannelRefreshTime <= highActivityFreqTime)) {
                shiftingInput = false;
            } else {
                newFeaturedChannelPosition = cachedFeeds.get(index).timestamp + 1L;
                shiftingInput = true;
            }


            if(shiftingInput || drawNewFeaturedChannels) {

                // when shifting, draw a whole new set of featured channels
                if(shiftingInput) {
                    // A shift discards every earlier choice, so three new channels are drawn.
                    featuredChannelIds = new HashSet<String>();
                }

                ArrayList<String> followedIds = new ArrayList<String>();
                ArrayList<String> followedChannelVideoIds = new ArrayList<String>();
                ArrayList<String> followedChannelNonVideoIds = new ArrayList<String>();
                for(ChannelMember channelMember: channelMembers) {
                    followedIds.add(channelMember.channelUri);
                    if(channelMember.hasVideo) {
                        followedChannelVideoIds.add(channelMember.channelUri);
                        continue;
                    }
                    followedChannelNonVideoIds.add(channelMember.channelUri);
                }

                // channels without posts, used when nothing else is left
                ArrayList<String> markedAsPickedChannels = new ArrayList<String>();

                // whether a video or non-video channel has been selected
                boolean video = false;
                boolean nonVideo = false;
                // Kept choices are removed from the candidate lists and set the video or non-video
                // flag.
                for(String existingChannelId: featuredChannelIds) {
                    if(repository.getChannel(existingChannelId).hasVideo) {
                        video = true;
                    } else {
                        nonVideo = true;
                    }
                    followedIds.remove(existingChannelId);
                    followedChannelVideoIds.remove(existingChannelId);
                    followedChannelNonVideoIds.remove(existingChannelId);
                }

                // Draws until three are chosen: first a video channel if none is chosen yet, then
                // a non-video one, then any followed channel. Empty channels are set aside and
                // used only when no candidates remain; if too few remain, the task ends with an
                // error.
                while (featuredChannelIds.size() < 3) {
                    if(followedIds.size() == 0) {
                        int channelNeededCount = (3 - featuredChannelIds.size());

                        if(channelNeededCount > 3 || channelNeededCount < 0 || (markedAsPickedChannels.size() < channelNeededCount)) {
                            UiLogger.logError("Error in calculate featured channel post");
                            return true;
                        }

                        for(int i = 0 ; i < channelNeededCount; ++i){
                            featuredChannelIds.add(markedAsPickedChannels.get(i));
                        }
                        break;
                    }

                    String pickedChannelId;
                    if(!video && (followedChannelVideoIds.size() > 0)) {
                        pickedChannelId = pickRandomChannel(followedChannelVideoIds);
                    } else if(!nonVideo && followedChannelNonVideoIds.size() > 0 ) {
                        pickedChannelId = pickRandomChannel(followedChannelNonVideoIds);
                    } else {
                        pickedChannelId = pickRandomChannel(followedIds);
                    }

                    if(pickedChannelId == null) {
                        UiLogger.logError("Error in calculate featured channel post. No featured channel to pick.");
                        break;
                    }

                    // Unknown emptiness makes the whole task retry, and the draw so far is
                    // discarded.
                    if(repository.isChannelEmpty(pickedChannelId) == TriState.MAYBE) {
                        return false;
                    }
                    if(repository.isChannelEmpty(pickedChannelId) == TriState.YES) {
                        markedAsPickedChannels.add(pickedChannelId);
                        followedIds.remove(pickedChannelId);
                        followedChannelVideoIds.remove(pickedChannelId);
                        followedChannelNonVideoIds.remove(pickedChannelId);
                        continue;
                    }
                    if(repository.getChannel(pickedChannelId).hasVideo) {
                        UiLogger.logDebug("Picked a video featured channel %s", pickedChannelId);
                        video = true;
                    } else {
                        UiLogger.logDebug("Picked a non video featured channel %s", pickedChannelId);
                        nonVideo = true;
                    }
                    featuredChannelIds.add(pickedChannelId);
                    followedIds.remove(pickedChannelId);
                    followedChannelVideoIds.remove(pickedChannelId);
                    followedChannelNonVideoIds.remove(pickedChannelId);
                }

                // update featured channel config variables
                if(shiftingInput) {
                    // Position and refresh time are saved only on a shift; the chosen ids are
                    // saved in both cases.
                    Alaska.getSettings().setFeaturedChannelsPosition(newFeaturedChannelPosition);
                    Alaska.getSettings().setFeaturedChannelsRefreshTime(System.currentTimeMillis());
                }

                Alaska.getSettings().setFeaturedChannelIds(featuredChannelIds);
                return true;
            }
            return true;
        }

    };

    /**
     * Returns a uniformly random element, or null for an empty list.
     */
    private String pickRandomChannel(ArrayList<String> idList) {
        int size = idList.size();
        int i = size > 0 ? random.nextInt(size) : 0;
        return (idList.size() > 0) ? idList.get(i) : null;
    }

    /**
     * Returns true as soon as any stored id has unknown existence. Video channels go to the front.
     * The card is added only when exactly three channels exist, at the stored position timestamp;
     * otherwise the result is false.
     */
    private boolean addFeaturedChannels(final ArrayList<FeedItem> outputList) throws TaskException {
        Set<String> featuredChannelIds = Alaska.getSettings().getFeaturedChannelIds();
        ArrayList<Channel> featuredChannels = new ArrayList<Channel>();
        for(String featuredChannelId: featuredChannelIds) {
            Channel c = Alaska.getMainModel().getChannel(featuredChannelId);
            if(c.exists == TriState.MAYBE) {
                return true;
            } else if (c.exists == TriState.YES) {
                // channels with video go first
                if (repository.getChannel(featuredChannelId).hasVideo) {
                    UiLogger.logDebug("Video Featured channel %s is picked to be displayed in popular channels", featuredChannelId);
                    featuredChannels.add(0, c);
                } else {
                    UiLogger.logDebug("Featured channel %s is picked to be displayed in popular channels", featuredChannelId);
                    featuredChannels.add(c);
                }
            }
        }

        if(featuredChannels.size() == 3) {
            FeedItem featuredChannelsFeedItem = new FeaturedChannelsFeedItem(featuredChannels, Alaska.getSettings().getFeaturedChannelsPosition());
            outputList.add(featuredChannelsFeedItem);
        }
        return false;
    }

    /**
     * Starts the featured-channel picker when the setting is YES with a true value. A NO state or
     * a false value stops the picker and clears the stored position, refresh time and ids. A
     * pending setting leaves everything as it is.
     */
    private final BackgroundTask featuredChannelsConfigMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            AdSetting featuredChannelFeedEnabledS = Alaska.getDataModel().getSetting("featuredChannelsFeedEnabled");
            if(featuredChannelFeedEnabledS.state == TriState.MAYBE) {
                return;
            }
            boolean adEnabled = false;
            if(featuredChannelFeedEnabledS.state == TriState.YES) {
                adEnabled = featuredChannelFeedEnabledS.json.optBoolean("value");
            } else if(featuredChannelFeedEnabledS.state == TriState.NO) {
                adEnabled = false;
            }
            if(adEnabled) {
                UiLogger.logInfo("featured channel feed enabled");
                featuredChannelsMonitor.start();
            } else {
                UiLogger.logInfo("featured channel feed disabled");
                featuredChannelsMonitor.stop();
                Alaska.getSettings().setFeaturedChannelsPosition(0L);
                Alaska.getSettings().setFeaturedChannelsRefreshTime(0L);
                HashSet<String> featuredChannelId = new HashSet<String>();
                Alaska.getSettings().setFeaturedChannelIds(featuredChannelId);
            }
        }
    };

    private static void addClientAds(final ArrayList<FeedItem> outputList) throws TaskException {
        List<AdItem> clientAdList = Alaska.getDataModel().clientAds.get();
        for (AdItem ad : clientAdList) {
            if ((ad.payload == null) || (ad.expiresAt <= 0)) {
                continue; // client ads without content or position are skipped
            }

            ClientAdMenuItem clientAdItem = new ClientAdMenuItem(ad);
            outputList.add(clientAdItem);
        }
    }

    /**
     * Returns true while recent channel posts load; a post is shown only if its channel exists and
     * it has a non-empty image.
     */
    private static boolean addChannelsToList(ArrayList<FeedItem> outputList) throws TaskException {
        final QueryResult q = Alaska.getMainModel().getRecentChannelPosts();
        UiLogger.logDebug("start addChannelsToList");
        if(q.isPending()) {
            UiLogger.logDebug("exit addChannelsToList recentChannelPosts is pending");
            return true;
        }

        @SuppressWarnings("unchecked")
        List<ChannelPost> channelPosts = (List<ChannelPost>) q.get();
        for (ChannelPost chPost : channelPosts) {
            // Only posts of existing channels with image content are shown
            Channel chById = Alaska.getMainModel().getChannel(chPost.channelUri);
            if (chById.exists == TriState.YES &&
                    !TextUtils.isEmpty(chPost.image)) {
                ChannelMenuItem channelItem = new ChannelMenuItem(chPost, chById);
                outputList.add(channelItem);
            }
        }

        UiLogger.logDebug("finish addChannelsToList, outputList size: %d", outputList.size());

        return false;
    }

    /**
     * Adds the positioned sponsored posts.
     * @param output Feedlist
     * @return true if it needs to be run again.
     */
    private static boolean addSponsoredPosts(final ArrayList<FeedItem> output) throws TaskException {
        // Returns true while the ad query loads; items whose timestamp is 0 are left out, so only
        // positioned ads take part in the sort.
        final QueryResult sponsoredPostsResponse = Alaska.getDataModel().getPostAds();
        boolean needToLoad;
        if(sponsoredPostsResponse.isPending()) {
            needToLoad =  true;
        } else {
            @SuppressWarnings("unchecked")
            final List<SponsoredAd> sponsoredAds = (List<SponsoredAd>)sponsoredPostsResponse.get();
            for(final SponsoredAd sa : sponsoredAds) {
                final FeedItem item = new SponsoredAdItem(sa);
                if (item.timestamp != 0) {
                    UiLogger.logDebug("Adding SponsoredPost %s to outputList", sa.id);
                    output.add(item);
                } else {
                    UiLogger.logDebug("Filtering SponsoredPost %s", sa.id);
                }
            }
            needToLoad = false;
        }
        return needToLoad;
    }

    /**
     * Marks the last pending shared photo as read.
     */
    private final BackgroundTask readReceiptMonitor = new BackgroundTask((byte) 0) {

        @Override
        protected void run() throws TaskException {
            // The last element of the unread shared photos list gets the read mark; an empty list
            // sends nothing.
            int size = ((List) Alaska.getMainModel().getUnreadSharedPhotos().get()).size();
            if (size > 0) {
                @SuppressWarnings("unchecked")
                List<SharedPhoto> photos = (List<SharedPhoto>) Alaska.getMainModel().getUnreadSharedPhotos().get();
                final String photoId = photos.get(size - 1).id;

                Alaska.getMainModel().send(new ChannelConstants.ChannelKind.MarkPhotoRead(photoId));
            }
        }
    };

    /**
     * Group updates are requested from the bbid model for each group.
     * @param output list of output
     * @return true if data is still missing
     */
    private static boolean addGroupsToList(ArrayList<FeedItem> output) throws TaskException {
        // Any group or update with unknown existence, or an update query still pending, returns
        // true at once. Items already added stay in output, but buildFeedOutput ignores them
        // because data counts as missing.
        final QueryResult q = Alaska.getBbidModel().getGroups();
        if(!q.isPending()) {

            @SuppressWarnings("unchecked")
            List<Group> groups = (List<Group>)q.get();
            for (Group group : groups) {
                if (group.exists == TriState.MAYBE) {
                    return true;
                }
                if (group.exists == TriState.YES && !group.deleted) {
                    String groupUri = group.uri;
                    QueryResult qGroupUpdates = Alaska.getBbidModel().getCollection(new ApiQuery("groupUpdates", groupUri), GroupUpdate.class);
                    if (qGroupUpdates.isPending()) {
                        return true;
                    }
                    for (int x = 0; x < ((List<GroupUpdate>) qGroupUpdates.get()).size(); x++) {
                        GroupUpdate update = ((List<GroupUpdate>) qGroupUpdates.get()).get(x);
                        if (update.exists == TriState.MAYBE) {
                            return true;
                        }
                        if (update.exists == TriState.YES) {
                            GroupFeedItem groupItem = new GroupFeedItem(update, group);
                            output.add(groupItem);
                        }
                    }
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Normal contacts in personal feed
     * @param outputList output List
     * @return True if it should be checked again for more info
     */
    private static boolean addContactsToList(ArrayList<FeedItem> outputList) throws TaskException {
        boolean missingData = true;
        // A contact sync in progress or a pending photo query counts as missing data; only photos
        // whose contact exists become items.
        if(!Alaska.getMainModel().isContactsSyncing()) {
            final QueryResult q = Alaska.getMainModel().getSharedPhotos();
            if (!q.isPending()) {
                for (final SharedPhoto sharedPhoto : ((List<SharedPhoto>)q.get())) {
                    Contact2 contact = Alaska.getMainModel().getContact(sharedPhoto.contactUri);
                    if (contact.exists == TriState.YES) {
                        FeedItem contactItem = new ContactFeedItem(sharedPhoto, contact);
                        outputList.add(contactItem);
                    }
                }
                missingData = false;
            }
        }
        return missingData;
    }

    /**
     * Adds showStatusBar to the touch listener, so scrollToTopAndRefresh and
     * recursiveSmoothScrollToTop can reopen the bar while sharing the listener's open state and
     * pause timer.
     */
    private interface FeedTouchListener extends View.OnTouchListener {
        void showStatusBar();
    }

    /**
     * Recomputing this value invalidates the options menu, whose prepare step reads it back; it is
     * the hasNewFeedNotification global, false when absent. onDestroy disposes it.
     */
    private Loader<Boolean> notificationMonitor = new Loader<Boolean>() {

        @Override
        protected Boolean compute() throws TaskException {
            // Rebuild the options menu so the notification icon is updated
            ((BaliWatchedActivity) context).invalidateOptionsMenu();

            return repository.getGlobal("hasNewFeedNotification").data.optBoolean("value", false);
        }
    };



}
