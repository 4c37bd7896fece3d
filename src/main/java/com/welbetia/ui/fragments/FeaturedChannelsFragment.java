/*
 * Shows featured channels as a mosaic of tiles in a list header, above a list of featured posts.
 * onCreateView inflates the views only on its first call and keeps them in rootView for later
 * calls. Every call creates a new refreshTask, which reads the featured channels from the
 * DataStore and creates or rebinds up to 15 grid tiles, then starts the posts controller's
 * observer. The ChannelPostsController outlives view re-creation and is set up only once. onResume
 * starts the task through enableMonitors when the fragment is visible, onPause stops it through
 * disableMonitors, and onDetach empties the grid so tiles are rebuilt.
 */
package com.welbetia.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppModels;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelMember;
import com.welbetia.model.DataStore;
import com.welbetia.model.FeedItem;
import com.welbetia.model.ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.views.ChannelPostsController;
import com.welbetia.ui.views.ChannelPostsListAdapter;
import com.welbetia.ui.views.ChannelPostsClickListener;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ThumbnailCache;

import java.util.List;

public class FeaturedChannelsFragment extends MonitoredFragment {
    private final AppModels app;
    private ListView postsList;
    /**
     * Source of the featured channel list that refreshTask reads on each run.
     */
    final DataStore repository;
    /**
     * Created with the fragment instance, so its adapter and settings survive view re-creation;
     * onCreateView sets it up only while its adapter is null.
     */
    final ChannelPostsController featuredPostsController;
    /**
     * Child i of this grid is the tile for entry i of channelsSource; the click listener maps a
     * tile back to its channel through this rule.
     */
    GridLayout channelsGrid;
    /**
     * Replaced on every refreshTask run, so the click listener always reads the latest result.
     */
    QueryResult<ChannelMember> channelsSource;
    /**
     * A new task is made on every onCreateView; enableMonitors starts it without a null check, so
     * onCreateView must run first.
     */
    private BackgroundTask refreshTask;
    private AvatarLoader imageLoader;
    private View spinnerView;
    Context context;
    View.OnClickListener channelClickListener;
    /**
     * Cached so that later onCreateView calls return the same hierarchy instead of inflating
     * again.
     */
    private View rootView;
    /**
     * One fifteenth of the screen width (width / 3 / 5); on a 1080 px wide screen this is 1080 / 3
     * = 360, then 360 / 5 = 72 px.
     */
    int overlayMinHeight;
    private final View.OnTouchListener hideKeyboardListener;

    public FeaturedChannelsFragment(){
        this.app = Alaska.getAppModels();
        Alaska.getAppModels();
        this.repository = Alaska.getMainModel();
        this.featuredPostsController = new ChannelPostsController();
        // When the posts list is touched, hides the soft keyboard and clears focus. It returns the
        // IME call's result, so the touch is consumed only when that call reports true, and the
        // list otherwise handles it as usual.
        this.hideKeyboardListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final Activity activity = FeaturedChannelsFragment.this.getActivity();
                final Window window = activity != null ? activity.getWindow() : null;
                final View currentFocus = window != null ? window.getCurrentFocus() : null;
                boolean handled = false;
                // With no activity, window or focused view nothing is done and false is returned.
                if ((window != null) && (currentFocus != null)) {
                    final InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (input != null) {
                        handled = input.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    currentFocus.clearFocus();
                }
                return handled;
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
               AppLogger.logInfo("onCreateView", FeaturedChannelsFragment.class);
        // Only the first call inflates and builds the header, loader and click listener; later
        // calls reuse them, including the context from the first inflater.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_discover_channels, container, false);
            this.context = inflater.getContext();
            this.overlayMinHeight = this.getResources().getDisplayMetrics().widthPixels / 3 / 5;
            // The header is inflated without a parent and added to the list here, before
            // setAdapter runs further down; ListView on older platform versions rejects headers
            // added after an adapter is set.
            final View header = inflater.inflate(R.layout.view_featured_channels, null, false);

            this.postsList = (ListView) this.rootView.findViewById(R.id.featured_posts_list);
            this.channelsGrid = (GridLayout) header.findViewById(R.id.channels_grid);
            this.postsList.addHeaderView(header);
            this.postsList.setOnTouchListener(this.hideKeyboardListener);
            this.spinnerView = this.rootView.findViewById(R.id.featured_channels_spinner);

            // Create the image loader for channel avatars
            final int width = this.getResources().getDimensionPixelSize(R.dimen.avatar_size);
            this.imageLoader = new AvatarLoader(getActivity(), width);
            final ThumbnailCache.ImageLoaderConfig config = new ThumbnailCache.ImageLoaderConfig();
            config.setMemoryFraction(0.15f);
            this.imageLoader.setConfig(config);
            this.imageLoader.setPlaceholder(R.drawable.default_channel_large);
            this.imageLoader.fadeInEnabled = false;

            this.channelClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View channelView) {
                    try {
                        // indexOfChild gives the tile's position, which equals its channel's index
                        // in the current source. A tapped view outside the grid gives -1, and an
                        // unloaded source fails; both throw and are only logged.
                        final ChannelMember channel = FeaturedChannelsFragment.this.channelsSource.get().get(FeaturedChannelsFragment.this.channelsGrid
                            .indexOfChild(channelView));
                        if (channel != null) {
                            ChannelUtils.openChannel(FeaturedChannelsFragment.this.context, channel.channelId,
                                com.google.common.base.Optional.of(ChannelScopeType.FeaturedChannel));
                        }
                    } catch (final Exception ex) {
                        AppLogger.logError(ex);
                    }
                }
            };
        }

        this.refreshTask = new BackgroundTask() {
            @Override
            protected void run() throws TaskException {
                // The featured list is fetched again on each run; while the result is pending, no
                // tile is touched and the observer is not started.
                FeaturedChannelsFragment.this.channelsSource = FeaturedChannelsFragment.this.repository.getFeaturedChannels();
                if (!FeaturedChannelsFragment.this.channelsSource.isPending()) {
                    boolean isUpdated = false;
                    final List<ChannelMember> channels = FeaturedChannelsFragment.this.channelsSource.get();
                    // At most 15 tiles are shown: 20 featured channels give 15 tiles, 4 give 4.
                    final int count = Math.min(15, channels.size());
                    for (int i = 0; i < count; i++) {
                        final ChannelMember featuredChannel = channels.get(i);
                        // An existing tile at this index is reused and only rebound; null means
                        // the tile has to be created.
                        View channelView = FeaturedChannelsFragment.this.channelsGrid.getChildAt(i);
                        final Channel channel = Alaska.getMainModel().getChannel(featuredChannel.channelId);
                        // Only channels whose existence is confirmed as YES get a tile. The pass
                        // stops at the first other one, since a tile's index in the grid must be
                        // its channel's index, and the later tiles wait for a later pass.
                        if (channel.exists == TriState.YES) {
                            // Set once any tile is bound, which later lets the posts observer
                            // start.
                            isUpdated = true;

                            // inflate the views if needed
                            if (channelView == null) {

                                final GridLayout grid = FeaturedChannelsFragment.this.channelsGrid;
                                channelView = LayoutInflater.from(FeaturedChannelsFragment.this.context).inflate(
                                    R.layout.list_item_featured_channel_grid, grid, false);

                                // set channel tile item view size to make a mosaic grid-like layout
                                final DisplayMetrics dm = FeaturedChannelsFragment.this.getResources().getDisplayMetrics();
                                final int gridwidth = dm.widthPixels - (FeaturedChannelsFragment.this.channelsGrid.getPaddingLeft() + FeaturedChannelsFragment.this.channelsGrid
                                    .getPaddingRight());
                                // Width of one column; with a 1080 px screen and no padding,
                                // gridwidth is 1080 and singleVal is 360.
                                final int singleVal = gridwidth / 3;
                                int width = singleVal;
                                // Default tile height is a third of the screen width, not counting
                                // padding; the landscape layout keeps it.
                                int height = dm.widthPixels / 3;
                                final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                                final Activity activity = FeaturedChannelsFragment.this.getActivity();
                                if ((activity != null)
                                    && (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                                    // Each block of six tiles forms two triangles of three. i / 3
                                    // is integer division, so tiles 0 to 2 get posBase 0, tiles 3
                                    // to 5 get 4, tiles 6 to 8 get 8.
                                    final double posBase = Math.floor(i / 3) * 4;
                                    final double firstRow, secondRow, thirdRow;
                                    firstRow = posBase;
                                    secondRow = posBase + 1;
                                    thirdRow = posBase + 2;
                                    // Tracing tiles 0 to 5 with a 1080 px grid: tile 0 is large at
                                    // rows 0-1, columns 0-1 (720x720); tiles 1 and 2 are 360x360
                                    // at rows 0 and 1 of column 2. Tiles 3 and 4 sit at rows 6 and
                                    // 7 of column 0, and tile 5 is large at rows 6-7, columns 1-2.
                                    switch (i % 6) {
                                        case 0:
                                            params.rowSpec = GridLayout.spec((int) firstRow, 2);
                                            params.columnSpec = GridLayout.spec(0, 2);
                                            width = gridwidth - singleVal;
                                            height = width;
                                            break;
                                        case 1:
                                            params.rowSpec = GridLayout.spec((int) firstRow, 1);
                                            params.columnSpec = GridLayout.spec(2, 1);
                                            height = (gridwidth - singleVal) / 2;
                                            break;
                                        case 2:
                                            params.rowSpec = GridLayout.spec((int) secondRow, 1);
                                            params.columnSpec = GridLayout.spec(2, 1);
                                            height = (gridwidth - singleVal) / 2;
                                            break;
                                        case 3:
                                            params.rowSpec = GridLayout.spec((int) thirdRow, 1);
                                            params.columnSpec = GridLayout.spec(0, 1);
                                            height = (gridwidth - singleVal) / 2;
                                            break;
                                        case 4:
                                            final double fourthRow = posBase + 3;
                                            params.rowSpec = GridLayout.spec((int) fourthRow, 1);
                                            params.columnSpec = GridLayout.spec(0, 1);
                                            height = (gridwidth - singleVal) / 2;
                                            break;
                                        case 5:
                                            params.rowSpec = GridLayout.spec((int) thirdRow, 2);
                                            params.columnSpec = GridLayout.spec(1, 2);
                                            width = gridwidth - singleVal;
                                            height = width;
                                            break;
                                    }
                                } else {
                                    // Outside portrait the tiles form a plain three-column grid:
                                    // tile 4 goes to row 1, column 1, with size singleVal by
                                    // widthPixels / 3.
                                    final int rpos = (int) Math.floor(i / 3);
                                    final int cpos = i % 3;
                                    params.rowSpec = GridLayout.spec(rpos, 1);
                                    params.columnSpec = GridLayout.spec(cpos, 1);
                                }

                                params.width = width;
                                params.height = height;
                                channelView.setLayoutParams(params);

                                // Get the appropriate font size for view text
                                final Paint textPaint = new Paint();
                                textPaint.setTypeface(Typeface.DEFAULT);
                                final TextView channelNameView = (TextView) channelView.findViewById(R.id.channel_name);
                                textPaint.setTextSize(channelNameView.getTextSize());

                                ((ObservingImageView) channelView.findViewById(R.id.channel_avatar)).setLimitedLengthAnimation(false);
                                channelView.findViewById(R.id.channel_name_overlay).setMinimumHeight(FeaturedChannelsFragment.this.overlayMinHeight);

                                // inflate is complete
                                if (FeaturedChannelsFragment.this.channelsGrid.getChildCount() >= i) {
                                    FeaturedChannelsFragment.this.channelsGrid.addView(channelView, i);
                                }
                                // The listener is set only when a tile is created; reused tiles
                                // already have it.
                                channelView.setOnClickListener(FeaturedChannelsFragment.this.channelClickListener);
                            }

                            // bind item data
                            FeaturedChannelsFragment.this.bindChannel(channelView, channel);
                        } else {
                            break;
                        }
                    }

                    // The posts observer starts with the first pass that binds a tile, and not
                    // again while it is already active.
                    if (isUpdated && !FeaturedChannelsFragment.this.featuredPostsController.observer.active) {
                        FeaturedChannelsFragment.this.featuredPostsController.observer.start();
                    }
                }
            }
        };

        // Set up controller for featured items timeline
        final ChannelPostsController controller = this.featuredPostsController;
        // A null adapter means the controller has not been set up yet; later onCreateView calls
        // skip this block and keep the existing adapter and data source.
        if (controller.adapter == null) {
            controller.context = this.context;
            controller.activity = this.getActivity();
            controller.header = this.spinnerView;
            controller.itemClickListener = new ChannelPostsClickListener(controller);
            // LruCache counts entries by default, so this cache holds at most 10 items;
            // disableMonitors evicts them.
            controller.imageCache = new LruCache<>(10);
            controller.listView = this.postsList;
            // The posts data source is the FeedItem collection returned for the "featuredPost"
            // query, and the adapter below reads from it.
            controller.dataSource = controller.repository.getCollection(new ApiQuery("featuredPost"), FeedItem.class);
            controller.imageLoader = this.imageLoader;
            controller.gridLayout = this.channelsGrid;
            controller.adapter = new ChannelPostsListAdapter(controller, (com.welbetia.async.Result) controller.dataSource);
            controller.listView.setAdapter(controller.adapter);
        }
        return this.rootView;
    }

    @Override
    public void onResume() {
               AppLogger.logInfo("onResume", FeaturedChannelsFragment.class);
        super.onResume();
        // Monitors start only when the fragment is reported visible to the user.
        if (this.isVisibleToUser()) {
            this.enableMonitors();
        }
        AppLogger.logInfo("onResume", FeaturedChannelsFragment.class);
    }

    @Override
    public final void enableMonitors() {
        // start monitoring events and data for this view
        this.refreshTask.start();
        UiUtils.remember(this.context);
    }

    @Override
    public final void disableMonitors() {
        // Stopping runs in order: first the tile task, then the controller's player, adapter,
        // observer and image cache, and last the avatar loader. Each part is null-checked except
        // the observer.
        UiUtils.dismissPopups();
        if (this.refreshTask != null) {
            this.refreshTask.stop();
        }
        if (this.featuredPostsController != null) {
            final ChannelPostsController controller = this.featuredPostsController;
            if ((controller.playerRef != null) && (controller.playerRef.get() != null)) {
                controller.playerRef.get().stop();
            }
            if (controller.adapter != null) {
                controller.adapter.pause();
            }
            controller.observer.stop();
            if (controller.imageCache != null) {
                controller.imageCache.evictAll();
            }
        }
        if (this.imageLoader != null) {
            this.imageLoader.release();
        }
    }

    @Override
    public void onPause() {
        this.disableMonitors();
        super.onPause();
        AppLogger.logInfo("onPause", FeaturedChannelsFragment.class);
    }

    @Override
    public void onDetach() {
        AppLogger.logInfo("onDetach", FeaturedChannelsFragment.class);
        super.onDetach();

        if (this.featuredPostsController != null) {
            // Emptying the grid makes the next refreshTask run inflate fresh tiles, because
            // getChildAt then returns null.
            this.featuredPostsController.gridLayout.removeAllViews();
        }
        if (this.postsList != null) {
            this.postsList.setOnTouchListener(null);

        }
        this.imageLoader.release();
        AppLogger.logInfo("onDetach", FeaturedChannelsFragment.class);
    }

    /**
     * Fills a tile with the channel's name, avatar and verified badge; refreshTask calls it for
     * new and reused tiles on each pass.
     */
    final void bindChannel(final View view, final Channel channel) {
        final TextView channelNameView = (TextView) view.findViewById(R.id.channel_name);
        channelNameView.setText(channel.name);
        final ObservingImageView channelAvatar = (ObservingImageView) view.findViewById(R.id.channel_avatar);
        // bind the image if it has changed (or hasn't been set)
        final String imageKey = (String) channelAvatar.getTag();
        // The view tag holds the avatar URL last requested, so a rebind with the same URL skips
        // reloading. A new tile has no tag and always loads, and so does a channel whose avatarUrl
        // is null, every time.
        if ((imageKey == null) || !imageKey.equals(channel.avatarUrl)) {
            // The request uses the tile's own layout size; a large portrait tile on a 1080 px grid
            // asks for 720x720.
            final int width = view.getLayoutParams().width;
            final int height = view.getLayoutParams().height;
            this.imageLoader.loadImage(channel.avatarUrl, channelAvatar, width, height);

            // set the image key in the observing imageview
            // to check if the image changes while cell is reused.
            channelAvatar.setTag(channel.avatarUrl);
        }

        // set the verified channel icon
        final View verifiedChannelIcon = view.findViewById(R.id.channel_show_verified);
        verifiedChannelIcon.setVisibility(channel.verified ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void refreshData() {
        // Scroll to the top of the feed

        if (this.postsList != null) {
            // Scrolls back to position 0, which is the channel header, with no offset; before the
            // view exists this does nothing.
            this.postsList.smoothScrollToPositionFromTop(0, 0);
        }
    }
}
