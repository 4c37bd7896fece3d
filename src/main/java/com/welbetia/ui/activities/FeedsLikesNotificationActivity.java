/*
 * Lists liked posts, one row per photo id, each with up to four liker avatars, a sentence built
 * from the post type, and the like time. A query of feed likes is held in likedFeedsCache. The
 * groupedLikes loader filters it and groups the likes by photo id in first-seen order, snapshots
 * the keys into sectionKeys, and calls scheduleUpdate. The posted UpdateViewsRunnable then toggles
 * the empty view, stops the refresh spinner and notifies LikesAdapter, whose rows read the grouped
 * map by position through sectionKeys. Pull-to-refresh queries again, clears the grouping and
 * recomputes it; onDestroy resets both loaders and releases the image loader.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.feed.ExpandHelper;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Contact2;
import com.welbetia.model.ContactRequest;
import com.welbetia.model.FeedLike;
import com.welbetia.model.SharedPhoto;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ThumbnailCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FeedsLikesNotificationActivity extends BaseActivity {
    ImageLoader imageLoader;
    private BaseListAdapter<FeedLike> adapter;
    private RecyclerView recyclerView;
    private FrameLayout likesEmptyLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The request caps the like query at 1000 entries; onRefresh resets it before querying again.
     */
    private final ContactRequest feedRequest = new ContactRequest().setLimit(1000L);
    /**
     * Input to groupedLikes, replaced on every pull-to-refresh and first set in onCreate only when
     * the list view exists; while it is null or empty the grouping stays empty.
     */
    private QueryResult<FeedLike> likedFeedsCache;
    /**
     * Pixel width and height of each liker avatar in a row, read once from the app resources.
     */
    final int avatarSize = Alaska.getInstance().getResources().getDimensionPixelSize(R.dimen.feeds_list_item_contact_title_avatar_size);
    /**
     * Bound to the looper of the thread that constructs the activity, so every view update posted
     * by scheduleUpdate runs there.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /**
     * The update that is posted but has not yet run, or null; scheduleUpdate cancels it so that a
     * burst of calls collapses into one run.
     */
    private volatile Runnable pendingUpdate;

    /**
     * Finds the newest timestamp among the current user's profile updates of type Avatar, or -1
     * when there are none; bind uses it to preview only the avatar still in use.
     */
    final Loader<Long> latestAvatarTime = new Loader<Long>((byte) 0) {
        @Override
        protected Long compute() throws TaskException {
            long result = -1;
            QueryResult<SharedPhoto> photos = Alaska.getMainModel().getProfileUpdates(Alaska.getMainModel().getMyUserId());
            List<SharedPhoto> pictures = photos.get();
            if (pictures != null && !pictures.isEmpty()) {
                for (SharedPhoto item : pictures) {
                    if (item.type == SharedPhoto.MessageType.Avatar) {
                        // Running maximum: avatar timestamps 100 and then 200 move the result from
                        // -1 to 100 to 200.
                        result = (item.timestamp > result) ? item.timestamp : result;
                    }
                }
            }
            return result;
        }
    };

    /**
     * Groups the cached likes into a map from photo id to likers, keeping photos in the order
     * their first kept like appears in likedFeedsCache.
     */
    final Loader<LinkedHashMap<String,ArrayList<FeedLike>>> groupedLikes = new Loader<LinkedHashMap<String,ArrayList<FeedLike>>>() {
            // Reused across compute calls: refresh clears it and reset nulls it, so a compute
            // without either adds onto the previous grouping, and the per-user check below keeps
            // repeat users out.
            private LinkedHashMap<String,ArrayList<FeedLike>> likesByPhoto = new LinkedHashMap<String,ArrayList<FeedLike>>();

            @Override
            protected LinkedHashMap<String, ArrayList<FeedLike>> compute() throws TaskException {
                if (likesByPhoto == null) {
                    likesByPhoto = new LinkedHashMap<String,ArrayList<FeedLike>>();
                }
                if (likedFeedsCache != null && !likedFeedsCache.isEmpty()) {
                    for (FeedLike like : likedFeedsCache.get()) {
                        //Skip the user's own likes which are not visible
                        if (like.visible != TriState.YES && like.userId.equals(Alaska.getMainModel().getMyUserId())) {
                            continue;
                        }
                        //Do not display the notification for the liked feeds which is not visible or disliked
                        SharedPhoto photo = Alaska.getMainModel().getSharedPhoto(like.photoId);
                        // A like is skipped only when both conditions hold; a hidden photo that
                        // still has at least one like is kept, though bind leaves its text empty.
                        if (photo.visible != TriState.YES && photo.likeCount < 1) {
                            continue;
                        }
                        boolean isExist = false;
                        // The copy is appended only to an existing group; a new group starts with
                        // the original like.
                        FeedLike copy = new FeedLike(like);
                        if (!likesByPhoto.containsKey(like.photoId)) {
                            // A negative like count keeps a photo from ever getting a group.
                            if (photo.likeCount < 0) {
                                continue;
                            }
                            ArrayList<FeedLike> newList = new ArrayList<>();
                            newList.add(like);
                            likesByPhoto.put(like.photoId, newList);
                        } else {
                            //Do not display the notification for the liked feeds which is disliked
                            if (photo.likeCount < 0) {
                              // A negative count on a photo that already has a group drops the
                              // whole group, and later likes for it fall into the branch above and
                              // are skipped too.
                              likesByPhoto.remove(like.photoId);
                              continue;
                            }
                            //Do not add a user who is already listed for this photo
                            for (FeedLike likes : likesByPhoto.get(like.photoId)) {
                                if (likes.userId.equals(like.userId)) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist) likesByPhoto.get(like.photoId).add(copy);
                        }
                    }

                }
                // Positions in the list index this key snapshot.
                sectionKeys = new ArrayList<>(likesByPhoto.keySet());
                // Posts the view refresh only after sectionKeys is replaced, so the adapter, the
                // empty view and the spinner all read the new snapshot.
                scheduleUpdate(0);
                return likesByPhoto;
            }

            @Override
            public void reset() {
                // Nulling the map releases it; compute builds an empty one if it runs again.
                likesByPhoto = null;
                super.reset();
            }
            @Override
            public void refresh() {
                // Clears the old grouping before recomputing so photos and likers missing from the
                // new query disappear.
                likesByPhoto.clear();
                Alaska.getAppModels();
                // Marks new-like notifications as seen in the shared model before reloading.
                Alaska.getMainModel().setGlobal("hasNewFeedNotification", false);
                super.refresh();
            }
        };

    /**
     * Photo ids in map order as of the last compute; adapter position n stands for
     * sectionKeys.get(n). It stays null until the first compute.
     */
    ArrayList<String> sectionKeys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeds_details_activity);
        setToolbarTitle((Toolbar)findViewById(R.id.main_toolbar), getResources().getString(R.string.nav_channels_tab_notifications));
        likesEmptyLayout = (FrameLayout) findViewById(R.id.likes_items_empty_layout);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.liked_feed_swipe_refresh_layout);
        // Refresh colours and the refresh listener are set only when the layout contains this
        // view.
        if (swipeRefresh != null){
            swipeRefresh.setColorSchemeColors(-1);
            swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.swipRrefreshLayoutProgressBackgroundColor);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh()
                {
                    if(feedRequest!=null && groupedLikes!=null) {
                        // Order matters: reset the request, run a fresh query into
                        // likedFeedsCache, then refresh the grouping, which reads that new result
                        // when it recomputes.
                        feedRequest.reset();
                        likedFeedsCache = Alaska.getMainModel().queryFeedLikes(feedRequest);
                        groupedLikes.refresh();
                    }
                }
            });
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) findViewById(R.id.liked_feeds_list);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView scrolledView, int dx, int dy)
                {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // Pull-to-refresh stays enabled only while the manager is a LinearLayoutManager
                    // whose findFirstCompletelyVisibleItemPosition() is at most 0. This is rechecked
                    // each time the listener fires.
                    swipeRefresh.setEnabled((layoutManager != null) && ((layoutManager instanceof LinearLayoutManager)) && (((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition() <= 0));
                }
            });
            // Initial query, run only when the list view exists; otherwise likedFeedsCache stays
            // null and every compute yields an empty grouping.
            likedFeedsCache = Alaska.getMainModel().queryFeedLikes(feedRequest);
            ThumbnailCache.ImageLoaderConfig config = new ThumbnailCache.ImageLoaderConfig();
            // The thumbnail cache gets a memory fraction of 0.25; fade-in is off and the
            // placeholder drawable shows until a photo loads.
            config.setMemoryFraction(0.25f);

            imageLoader = new ImageLoader(this, -1);
            imageLoader.fadeIn = false;
            imageLoader.setPlaceholder(R.drawable.default_sponsor_ad);
            imageLoader.setConfig(config);

            // The adapter is attached last, after the image loader it uses when binding
            // SharedPhoto rows.
            adapter = new LikesAdapter(this, recyclerView);
            recyclerView.setAdapter(this.adapter);
        }
    }

    protected final void scheduleUpdate(int delayMillis) {
        // Removes an update that has not run yet, so at most one update is queued and only the
        // newest delay counts.
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
            pendingUpdate = null;
        }
        pendingUpdate = new UpdateViewsRunnable();
        handler.postDelayed(pendingUpdate, delayMillis);
    }

    /**
     * Shows the empty layout when no photo has likes and stops the refresh spinner. While
     * recyclerView.isComputingLayout() is true it retries every 50 ms instead of notifying the
     * adapter.
     */
    private final class UpdateViewsRunnable implements Runnable {
        @Override
        public void run() {
            // Cleared on entry because this run is no longer pending; a retry posted through
            // scheduleUpdate(50) becomes the new pending update.
            pendingUpdate = null;
            if (recyclerView != null && adapter != null && likesEmptyLayout != null && swipeRefresh != null ) {
                // Empty means the last compute kept no photo after filtering.
                likesEmptyLayout.setVisibility(sectionKeys.isEmpty() ? View.VISIBLE : View.GONE);
                swipeRefresh.setRefreshing(false);
                if (recyclerView.isComputingLayout()) {
                    scheduleUpdate(50);
                } else {
                    // Full rebind of all rows; row ids come from the hashCode of each group's
                    // first like.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once adapter is null, an update that is already posted skips all view work because of
        // the null check in UpdateViewsRunnable.
        if(adapter!=null) adapter=null;
        // Resetting groupedLikes also nulls its map through the reset override above.
        if(groupedLikes!=null) groupedLikes.reset();
        if(latestAvatarTime!=null) latestAvatarTime.reset();
        if(imageLoader!=null) {
            // Released and then nulled, so the null check in bind skips image loads from here on.
            imageLoader.release();
            imageLoader = null;
        }
    }

    /**
     * One row per photo group, all with a single layout, reading groupedLikes by position through
     * sectionKeys.
     */
    final class LikesAdapter extends BaseListAdapter {
        public LikesAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        private FeedLike getLikedFeed(int position) {
            FeedLike likedFeed = null;
            if (groupedLikes != null) {
                LinkedHashMap<String,ArrayList<FeedLike>> likesInfo = groupedLikes.get();
                // The item for a position is the first like in its group, which is the earliest
                // kept like for that photo in query order.
                likedFeed = likesInfo.get(sectionKeys.get(position)).get(0);
            }
            return likedFeed;
        }

        @Override
        public long getItemId(int position) {
            FeedLike likedFeed = getLikedFeed(position);
            // A row's id is the hashCode of its first like, so it changes when that like changes;
            // it is 0 when there is no loader.
            return likedFeed != null ? likedFeed.hashCode() : 0;
        }

        @Override
        public Object getItem(int position) {
            FeedLike likedFeed = getLikedFeed(position);
            return likedFeed;
        }

        @Override
        public int getItemCount() {
            // Uses the live map size, which matches sectionKeys because both are set in the same
            // compute.
            return groupedLikes != null ? groupedLikes.get().size() : 0;
        }

        @Override
        public BindableItem<FeedLike> createItem(int viewType) {
            return new BindableItem<FeedLike>() {
                public TextView titleView;
                public InlineImageTextView contentView;
                public LinearLayout avatarContainer;
                public ObservingImageView imageView;
                public View itemView;
                // Expand state for each row holder; the image click toggles it and bind never
                // resets it, so a reused row keeps it.
                public boolean expanded;

                @Override
                public void bind(FeedLike item, final int position) throws TaskException {
                    // Positions outside the sectionKeys snapshot bind nothing and leave the row as
                    // it was.
                    if (position >= 0 && position < sectionKeys.size() && groupedLikes != null) {
                        LinkedHashMap<String,ArrayList<FeedLike>>  likesInfo = groupedLikes.get();
                        ArrayList<FeedLike> likes = likesInfo.get(sectionKeys.get(position));

                        if (likes == null || likes.isEmpty()) {
                            return;
                        }
                        //Add avatars
                        this.avatarContainer.removeAllViews();
                        int count = 0;
                        Contact2 contact2 = null;
                        for (FeedLike fromLike : likes) {
                            contact2 = Alaska.getMainModel().getContact(fromLike.userId);
                            AvatarView avatarView = new AvatarView(getApplicationContext());
                            avatarView.setContent(contact2);
                            avatarView.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
                            avatarContainer.addView(avatarView);

                            count++;
                            // At most four avatars per row; with six likers, four avatars show and
                            // othersCount below is five.
                            if (count == 4) {
                                break;
                            }
                        }

                        FeedLike feedLike = likes.get(0);
                        // Text and listeners are cleared before the early returns so that a reused
                        // row never shows, or acts on, the previous group.
                        contentView.setText("");
                        titleView.setText("");
                        itemView.setOnClickListener(null);
                        imageView.setOnClickListener(null);
                        // Only the first like's visibility decides whether the row gets text and
                        // click handling; the avatars above are already added.
                        if (feedLike == null || feedLike.visible != TriState.YES) {
                            return;
                        }
                        String photoId = feedLike.photoId;
                        SharedPhoto photo = Alaska.getMainModel().getSharedPhoto(photoId);
                        if (photo.visible == TriState.YES) {
                            Alaska.getAppModels();

                            String contentText = "";
                            contact2 = Alaska.getMainModel().getContact(feedLike.userId);
                            // Counts the likers after the first. Zero selects the single-person
                            // string; otherwise the plural string uses this count both as the
                            // quantity and as the first format argument. For example, three likers
                            // give 2.
                            final int othersCount = likes.size()-1 ;
                            //Get the liker's display name.
                            String user = MessageFormatter.rawDisplayName(contact2);

                            // Hidden by default; it is shown only for a SharedPhoto with a path
                            // and a live loader, or for the avatar still in use.
                            imageView.setVisibility(View.GONE);
                            switch (photo.type) {
                                case PersonalMessage: // User status
                                    if (othersCount == 0) {
                                        contentText = getApplicationContext().getString(R.string.one_person_liked_item_content_status_text, user, photo.name);
                                    } else {
                                        contentText = getApplicationContext().getResources().getQuantityString(R.plurals.multipersons_liked_item_content_status_text, othersCount, othersCount, user, photo.name);
                                    }
                                    break;

                                case SharedPhoto: // Shared photo
                                    if (othersCount == 0) {
                                        contentText = getApplicationContext().getString(R.string.one_person_liked_item_content_shared_photo_text, user);
                                    } else {
                                        contentText = getApplicationContext().getResources().getQuantityString(R.plurals.multipersons_liked_item_content_shared_photo_text, othersCount, othersCount, user);
                                    }
                                    // imageLoader is null after onDestroy; without a loader or a
                                    // path the row keeps no image and the path is logged.
                                    if (imageLoader != null && !TextUtils.isEmpty(photo.imagePath)) {
                                        imageView.setVisibility(View.VISIBLE);
                                        imageLoader.loadImage(photo.imagePath, imageView);
                                    }else{
                                        AppLogger.logError("FeedsLikeNotification: cannot load the image path=%s", new Object[]{photo.imagePath});
                                    }
                                    break;

                                case DisplayName: // User name
                                    if (othersCount == 0) {
                                        contentText = getApplicationContext().getString(R.string.one_person_liked_item_content_name_text, user, photo.name);
                                    } else {
                                        contentText = getApplicationContext().getResources().getQuantityString(R.plurals.multipersons_liked_item_content_name_text, othersCount, othersCount, user, photo.name);
                                    }
                                    break;

                                case Avatar: // Avatar
                                    if (othersCount == 0) {
                                        contentText = getApplicationContext().getString(R.string.one_person_liked_item_content_avatar_text, user);
                                    } else {
                                        contentText = getApplicationContext().getResources().getQuantityString(R.plurals.multipersons_liked_item_content_avatar_text, othersCount, othersCount, user);
                                    }
                                    final long maxTime = latestAvatarTime.get();
                                    // Shows the user's present avatar only when the liked avatar
                                    // update is at least as new as the newest one. With avatar
                                    // updates at 100 and 200, a like on the 100 update shows no
                                    // image and a like on the 200 update does; with no avatar
                                    // updates (-1), nothing shows.
                                    if (maxTime != -1 && photo.timestamp >= maxTime) {
                                        imageView.setVisibility(View.VISIBLE);
                                        // The observable imageview will be used to display the avatar
                                        imageView.setObservableImage(Alaska.getMainModel().getAvatar(Alaska.getMainModel().getContact(Alaska.getMainModel().getMyUserId())));
                                    }
                                    break;
                            }

                            // Any other photo type leaves the text empty, as it was cleared above.
                            if (!TextUtils.isEmpty(contentText)) {
                                contentView.setText(contentText);
                            }
                            //Add title date
                            titleView.setText(TimeFormatter.format(getApplicationContext(), feedLike.timestamp));

                            // Each tap flips between the expand and collapse animations of
                            // ExpandHelper, tracking the result in expanded.
                            this.imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (expanded) {
                                        ExpandHelper.collapse(imageView, listView, true);
                                        expanded = false;
                                    } else {
                                        ExpandHelper.expand(imageView, listView, true);
                                        expanded = true;
                                    }
                                }
                            });

                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Start an activity to display who liked me.
                                    Intent intent = new Intent(FeedsLikesNotificationActivity.this, FeedsLikesContactDetailActivity.class);
                                    // Likers are read again at click time from the current
                                    // grouping for the bound position, so a recompute after
                                    // binding is reflected.
                                    ArrayList<String> userIds = new ArrayList<String>();
                                    ArrayList<FeedLike> likes = groupedLikes.get().get(sectionKeys.get(position));
                                    if (null == likes || likes.isEmpty()) {
                                        return;
                                    }

                                    for (FeedLike fromLike : likes) {
                                        // Likes with an empty user id are skipped; if none remain,
                                        // no activity is started.
                                        if (!TextUtils.isEmpty(fromLike.userId)) {
                                            userIds.add(fromLike.userId);
                                        }
                                    }

                                    if (!userIds.isEmpty()) {
                                        Bundle b = new Bundle();
                                        String[] values = userIds.toArray(new String[userIds.size()]);
                                        // The liker ids are passed as a string array under this
                                        // extra key.
                                        b.putStringArray("bbm.com.feedLikeUserList", values);
                                        intent.putExtras(b);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public View createView(LayoutInflater inflater, ViewGroup parent) {
                    // Stores this row's views for bind and recycle, so createView must run before
                    // either.
                    itemView = inflater.inflate(R.layout.item_liked_feeds, parent, false);
                    contentView = (InlineImageTextView) itemView.findViewById(R.id.liked_feeds_content);
                    titleView = (TextView) itemView.findViewById(R.id.liked_feeds_title_date);
                    avatarContainer = (LinearLayout) itemView.findViewById(R.id.liked_feeds_avatar_container);
                    imageView = (ObservingImageView) itemView.findViewById(R.id.liked_feeds_imageView);
                    return itemView;
                }

                @Override
                public void recycle() {
                    // Drops avatar views and releases the observed image when the row is recycled.
                    this.avatarContainer.removeAllViews();
                    imageView.cleanup();
                }
            };
        }
    }
}
