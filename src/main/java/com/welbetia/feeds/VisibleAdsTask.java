/*
 * Reports the ad items that are on screen in the feed. Each run walks the adapter positions from
 * the scroll tracker's first visible position to its last, and sends one "get" analytics event for
 * each ad id not reported before. The set of reported ids is kept across runs and is cleared only
 * by start, so an ad that scrolls back into view is not reported again until the task restarts.
 * Scheduling comes from the BackgroundTask base class, using an executor bound to the looper of
 * the thread that constructs the task.
 */
package com.welbetia.feeds;

import android.os.Handler;
import android.os.Looper;

import com.welbetia.ads.AdItem;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Preconditions;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.feed.ClientAdMenuItem;
import com.welbetia.bali.ui.feed.FeedItem;
import com.welbetia.bali.ui.feed.FeedItemType;
import com.welbetia.bali.ui.feed.SponsoredAdItem;
import com.welbetia.bali.ui.scroll.ScrollTracker;
import com.welbetia.ui.adapters.UpdatesAdapter;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class VisibleAdsTask extends BackgroundTask {

    private final ScrollTracker range;
    private final AnalyticsTracker dispatcher;
    private final UpdatesAdapter adapter;
    /**
     * Ids reported since the last start; it also makes an ad that appears twice in the range count
     * only once.
     */
    private Set<String> requestedIds = new HashSet<>();

    private VisibleAdsTask(MainThreadScheduler main, ScrollTracker range, AnalyticsTracker dispatcher, UpdatesAdapter adapter) {
        super(VisibleAdsTask.class.getSimpleName(), main, 0L);
        this.range = range;
        this.dispatcher = dispatcher;
        this.adapter = adapter;
    }

    public VisibleAdsTask(ScrollTracker range,
                   AnalyticsTracker dispatcher,
                   UpdatesAdapter adapter) {

        // Looper.myLooper() returns the calling thread's looper, and null on a thread that has
        // none, so this constructor is meant for a looper thread such as the main thread.
        this(new HandlerExecutor(new Handler(Looper.myLooper())), range, dispatcher, adapter);
    }

    /**
     * Valid positions run from 0 to count-1, so an empty adapter makes every position invalid.
     */
    private boolean isValidPosition(int position){
        return position >= 0 && position < adapter.getCount();
    }

    @Override
    protected final void run() throws TaskException {
        ScrollTracker selfRange = range;
        Preconditions.checkNotNull(selfRange);

        int firstVisiblePosition = selfRange.firstVisiblePosition;

        final ScrollTracker lastRange = range;
        Preconditions.checkNotNull(lastRange);

        int lastVisiblePosition = lastRange.lastVisiblePosition;

        // Both ends must be valid or the whole run is skipped; for example, with 10 items and a
        // range of 8 to 10, even items 8 and 9 go unreported. If first is greater than last, the
        // loop below does not run at all.
        if (!isValidPosition(firstVisiblePosition) || !isValidPosition(lastVisiblePosition)) {
            return;
        }

        for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
            final FeedItem item = (FeedItem) adapter.getItem(position);
            boolean item_checkIfNewItem = false;

            if (item != null
                    && item.type != null) {

                final FeedItemType type = item.type;

                // Only these nine types count as ads; items of any other type are passed over.
                final boolean item_checkIfValidType = type == FeedItemType.AD
                        || type == FeedItemType.FEATUREDCHANNEL
                        || type == FeedItemType.ADMOB_NATIVE_APP_INSTALL
                        || type == FeedItemType.ADMOB_NATIVE_CONTENT
                        || type == FeedItemType.ADMOB_BANNER
                        || type == FeedItemType.FACEBOOK_NATIVE_AD
                        || type == FeedItemType.INMOBI_BANNER_AD
                        || type == FeedItemType.INMOBI_NATIVE_STREAM
                        || type == FeedItemType.INMOBI_NATIVE_STRAND;

                item_checkIfNewItem = item_checkIfValidType && !requestedIds.contains(item.getId());
            }

            if (item_checkIfNewItem) {
                // The id is recorded before the subclass checks, so an accepted item that is
                // neither a SponsoredAdItem nor a ClientAdMenuItem is marked as reported even
                // though no event is sent.
                requestedIds.add(item.getId());
                if(item instanceof SponsoredAdItem){
                     SponsoredAd sponsoredAdItem = ((SponsoredAdItem) item).ad;
                     HashMap<String, Object> data = FeedsRequests.createFeedParams();
                     data.put("ads_id", sponsoredAdItem.adId);
                     // Sponsored ads always use the fixed service id "BBM".
                     data.put("ads_service_id", "BBM");
                     BBMEvent.Builder builder = new BBMEvent.Builder();
                     builder.eventName = "BBMFeeds::ads::get";
                     builder.properties = data;
                     dispatcher.track(builder.build());
                }else if(item instanceof ClientAdMenuItem){
                    final AdItem adItem = ((ClientAdMenuItem) item).clientAd;
                    HashMap<String, Object> data = FeedsRequests.createFeedParams();
                    data.put("ads_id", adItem.key);
                    String service_Id = "";
                    AdItem.AdType adType = adItem.adType;

                    // Maps the client ad's type to the service id that is sent; any type not
                    // listed here gives "UNKNOWN".
                    switch (adType) {
                        case INMOBI_NATIVE_STREAM:
                            service_Id = "IN_MOBI_NATIVE";
                            break;
                        case INMOBI_NATIVE_STRAND:
                            service_Id = "IN_MOBI_STRAND";
                            break;
                        case FACEBOOK_NATIVE_AD:
                            service_Id = "FACEBOOK";
                            break;
                        case ADMOB_NATIVE_APP_INSTALL:
                            service_Id = "ADMOB_NATIVE_APP";
                            break;
                        case ADMOB_NATIVE_CONTENT:
                            service_Id = "ADMOB_NATIVE";
                            break;
                        case ADMOB_BANNER:
                            service_Id = "ADMOB_BANNER";
                            break;
                        default:
                            service_Id = "UNKNOWN";
                            break;
                    }

                    data.put("ads_service_id", service_Id);
                    BBMEvent.Builder builder = new BBMEvent.Builder();
                    builder.eventName = "BBMFeeds::ads::get";
                    builder.properties = data;
                    // Set only for client ad events; the sponsored ad event above leaves this flag
                    // unset.
                    builder.clientAdEvent = true;
                    dispatcher.track(builder.build());
                }
            }
        }
    }

    @Override
    public final void start() {
        // Clearing before super.start lets the first run after a restart report every visible ad
        // again.
        requestedIds.clear();
        super.start();
    }

    @Override
    public final void stop() {
        // One event is sent only if at least one ad was recorded since the last reset. The ids are
        // not cleared here, only in start().
        if (requestedIds.size() > 0) {
            // The count is not passed on to the event
            requestedIds.size();
            // The event comes from an empty builder, so no event name or properties are set on it.
            dispatcher.track(new BBMEvent.Builder().build());
        }
        super.stop();
    }

}
