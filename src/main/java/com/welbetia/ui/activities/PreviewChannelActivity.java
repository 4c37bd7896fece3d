/*
 * Shows a preview of a channel: a header with the channel avatar, name, description, verified
 * badge, subscriber count and optional representative details, above a list of the channel's
 * posts, with buttons to join or open the channel details. onCreate builds the views and loaders
 * and fetches the post list once. onResume starts four tasks that fill the header, show error and
 * restriction states, and attach the list adapters as repository data arrives, and onPause stops
 * them again. When the launching intent asks for it and autoplay is enabled, a layout listener
 * waits for the posts to settle and then plays the first video that is at least 30% on screen. An
 * options menu and a contextual menu on single posts offer report, copy and repost actions.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ViewStubCompat;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelPost2;
import com.welbetia.model.ChannelStats;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MemberListAdapter;
import com.welbetia.ui.adapters.PostListAdapter;
import com.welbetia.ui.dialogs.ConfirmDialog;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ThumbnailCache;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PreviewChannelActivity extends ChannelActivity
        implements View.OnLayoutChangeListener, ContextualMenuHandler.ActionCallback<ChannelPost2> {

    private static final String CLASSNAME = "PreviewChannelActivity: ";
    /**
     * Request code for the channel details screen; a RESULT_OK coming back with it closes this
     * preview in onActivityResult.
     */
    private static final int JOIN_REQUEST_CODE = 196;

    // the ratio of height visible for a video to be considered for playing it
    private static final float VISIBILITY_RATIO_THRESHOLD = 0.3f;

    private static boolean debugEnabled = false;

    //region ########## Views
    @BindView(R.id.channel_representative_avatar)
    AvatarView channelRepresentativeAvatar;
    @BindView(R.id.channel_representative_description)
    InlineImageTextView channelRepresentativeLabel;
    @BindView(R.id.channel_representative_name)
    InlineImageTextView channelRepresentativeName;
    ////endregion

    @BindView(R.id.view_stub_preview_channel_header_bot)
    ViewStubCompat viewStubChatBot;
    /**
     * Source of the channel, contact, stats and post data for every task and menu callback below;
     * onCreate reads it at its end to fetch channelData, so it must be set by then.
     */
    DataStore repository;

    /**
     * Side of the square channel avatar, a quarter of the usable screen width, e.g. (1080 - 2 *
     * 16) / 4 = 262 pixels; it also sets the subscribers layout's minimum width.
     */
    private int avatarSize;
    /**
     * Created only when the representative view stub is inflated; stays null otherwise, and the
     * avatar view then receives a null loader.
     */
    private ImageLoader representativeAvatarLoader;
    private AvatarLoader channelAvatarLoader;
    /**
     * The header view is added at position 0, so list positions are one ahead of adapter
     * positions.
     */
    private ListView postsList;
    /**
     * Null until adapterSetupCheck first runs, which is why onLayoutChange and onPause check it.
     */
    private MemberListAdapter listAdapter;
    private PostListAdapter postAdapter;
    /**
     * Fetched once in onCreate and shared by the post adapter, errorTask and the autoplay layout
     * listener.
     */
    private ChannelCommentList<ChannelPost2> channelData;
    private ContextualMenuHandler<ChannelPost2> actionModeHelper;
    /**
     * Created as the last step of onCreate; onLayoutChange checks it for null because it may fire
     * before that.
     */
    private Handler handler;
    /**
     * At most one scan is pending at a time; each qualifying layout change cancels the previous
     * one before posting a new one.
     */
    private Runnable pendingPlayRunnable;

    @Override
    // required by the contextual menu callback, no key is needed here
    public final String itemKey(final ChannelPost2 item) {
        // Returns null for every post.
        return null;
    }

    @Override
    public final void onItemClicked(final ChannelPost2 item) {
        // A toast is shown for any non-null post; nothing happens for null.
        if (item != null) {
            // Alert the user their channel subscription was successful
            UiUtils.showToast(this, getString(R.string.join_channel_toast_string));
        }
    }

    /**
     * Called when the channel posts are laid out again, when the list adapter is updated for example.
     */
    @Override
    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // The list, adapter and handler are set up at different times, so layout changes before
        // all three exist are ignored.
        if (postsList != null && listAdapter != null && handler != null) {
            // Nothing is scheduled while there are no posts, no post source, or the posts are
            // still loading.
            if (listAdapter.getCount() == 0 || channelData == null || channelData.isPending()) {
                return;
            }

            UiLogger.logInfo("%slistCount=%d adapterCount=%d getHeaderViewsCount=%d",
                    CLASSNAME, postsList.getCount(), listAdapter.getCount(), postsList.getHeaderViewsCount());

            // make sure the posts are finished loading before trying to find the video post
            if ((postsList.getCount() - postsList.getHeaderViewsCount()) >= listAdapter.getCount()) {
                // Cancelling the earlier runnable means a burst of layout changes leads to one
                // scan, 500 ms after the last of them.
                if (pendingPlayRunnable != null) {
                    handler.removeCallbacks(pendingPlayRunnable);
                }

                pendingPlayRunnable = new Runnable() {
                    @Override
                    public final void run() {
                        // stop monitoring the list
                        postsList.removeOnLayoutChangeListener(PreviewChannelActivity.this);

                        UiLogger.logInfo("%sLooking for the first visible video to play", CLASSNAME);
                        PostListAdapter.ViewHolder viewHolder = null;
                        // the visible positions are available directly from the list view
                        final int startIndex = postsList.getFirstVisiblePosition();
                        final int endIndex = postsList.getLastVisiblePosition();

                        // loop through all the visible children
                        for (int i = startIndex; i <= endIndex; ++i) {
                            // check if we have a video
                            final Object item = postsList.getItemAtPosition(i);
                            if (item instanceof ChannelPost2) {
                                final ChannelPost2 post = (ChannelPost2) item;
                                if (ChannelUtils.isVideo(post.mediaType)) {
                                    // child views are indexed relative to the first visible position
                                    final View view = MemberListAdapter.unwrap(postsList.getChildAt(i - startIndex));
                                    if (view != null) {
                                        final Object tag = view.getTag();
                                        if (tag instanceof PostListAdapter.ViewHolder) {
                                            viewHolder = (PostListAdapter.ViewHolder) tag;
                                            // measure how much of the video is visible on screen
                                            final Rect globalRect = new Rect();
                                            viewHolder.videoPostView.getGlobalVisibleRect(globalRect);

                                            // A zero height becomes -1, so the ratio turns
                                            // negative and the video is treated as not playable
                                            // instead of dividing by zero.
                                            final int measuredHeight = viewHolder.videoPostView.getHeight() == 0 ? -1 : viewHolder.videoPostView.getHeight();
                                            // Fraction of the video's height on screen, e.g. 300
                                            // visible of 800 gives 0.375, which reaches the 0.3
                                            // threshold, while 200 of 800 gives 0.25, which does
                                            // not.
                                            final float percentVisible = ((float) globalRect.height()) / measuredHeight;
                                            final boolean isPlayable = percentVisible >= VISIBILITY_RATIO_THRESHOLD;
                                            UiLogger.logInfo("%sFound a video postId=%s at index=%d with visibility=%f",
                                                    CLASSNAME, viewHolder.postId, i, percentVisible);

                                            if (!isPlayable) {
                                                viewHolder = null;
                                            }

                                            // The scan stops at the first video row that has a
                                            // holder, whether or not it is playable, so a later
                                            // video is never tried when the first one is less than
                                            // 30% visible.
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (viewHolder != null && viewHolder.videoPostView != null) {
                            viewHolder.videoPostView.playInline();
                            UiLogger.logInfo(CLASSNAME + "playVideo called");
                        } else {
                            UiLogger.logInfo(CLASSNAME + "Did not find a visible video to play");
                        }
                    }
                };

                // give the list view time to position its children before looking for the video post
                handler.postDelayed(pendingPlayRunnable, 500);
            }
        }
    }

    public final void showChannelNotFound() {
        showOverlayMessage(getResources().getString(R.string.channel_doesnt_exist));
    }

    public final void showChannelRestricted() {
        showOverlayMessage(getResources().getString(R.string.channel_restricted));
    }

    /**
     * Turns on the full-screen overlay and sets its text; channelVisibilityCheck uses it for
     * missing or restricted channels.
     */
    private void showOverlayMessage(final String message) {
        final View overlayLayout = findViewById(R.id.profile_overlay);
        overlayLayout.setVisibility(View.VISIBLE);
        final TextView overlayText = (TextView) findViewById(R.id.profile_overlay_message);
        overlayText.setText(message);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before anything reads repository, which is used at the end of this
        // method.
        getComponent3().inject(this);

        setContentView(R.layout.activity_preview_channel);
        // Binds only the views already in the content layout; the header is inflated detached, so
        // its views are bound separately once it is added.
        ButterKnife.bind(this);

        // The avatar is a square which is 1/4 the width of the screen
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int paddingWidth =
                getResources().getDimensionPixelSize(R.dimen.list_header_view_horizontal_margin) * 2;
        final int screenUsableWidth = screenWidth - paddingWidth;

        // Example: 1080 px screen with 16 px margins gives (1080 - 32) / 4 = 262 px.
        avatarSize = screenUsableWidth / 4;

        channelAvatarLoader = new AvatarLoader(this, avatarSize);

        final ThumbnailCache.ImageLoaderConfig config = new ThumbnailCache.ImageLoaderConfig();
        // Limits this loader's memory cache to 15% of its budget.
        config.setMemoryFraction(0.15f);
        channelAvatarLoader.setConfig(config);
        channelAvatarLoader.setPlaceholder(R.drawable.default_channel);
        channelAvatarLoader.fadeIn = false;

        setToolbarTitle(
                (Toolbar) findViewById(R.id.main_toolbar),
                getResources().getString(R.string.channel_profile));

        // Populate header view
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View headerView =
                inflater.inflate(R.layout.view_preview_channel_header, null, false /* attachToRoot */);
        postsList = (ListView) findViewById(R.id.channel_preview_posts_list);
        // The header is not selectable and carries null data, which the autoplay scan relies on to
        // skip it.
        postsList.addHeaderView(headerView, null, false /* isSelectable */);

        // Binds the header's views, including the representative view stub and chat-now layout,
        // which the first bind could not reach.
        ButterKnife.bind(this, headerView); // bind the header views

        final boolean playFirstVisibleVideo = getIntent().getBooleanExtra("com.welbetia.ui.activities.PreviewChannelActivity.play_video", false);
        UiLogger.logInfo("%sRetrieved playFirstVisibleVideo=%b", CLASSNAME, playFirstVisibleVideo);

        // Autoplay needs both the intent flag and the global autoplay setting; the listener is
        // registered only here, so a paused and resumed activity does not arm it again.
        if (playFirstVisibleVideo && UiUtils.isVideoAutoPlayEnabled()) {
            postsList.addOnLayoutChangeListener(this);
        }

        // the subscribers layout is as wide as the avatar
        final View subscribersLayout = findViewById(R.id.channel_stats_subscribers_layout);
        subscribersLayout.setMinimumWidth(avatarSize);

        final View joinChannelButton = findViewById(R.id.join_button);
        // The join button is at least 40% of the usable width, e.g. 1048 * 4 / 10 = 419 px with
        // integer division.
        joinChannelButton.setMinimumWidth(screenUsableWidth * 4 / 10);
        joinChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // With confirmation required, the join happens only when the dialog is confirmed;
                // otherwise the join happens right away.
                if (ChannelUtils.needsJoinConfirmation()) {
                    final ConfirmDialog dialog = new ConfirmDialog(PreviewChannelActivity.this, false);
                    dialog.listener = new ConfirmDialog.ConfirmListener() {
                        @Override
                        public final void onConfirm() {
                            ChannelUtils.joinChannel(false, getChannelUri(), PreviewChannelActivity.this);
                            dialog.dismiss();
                        }
                    };
                    dialog.show();
                } else {
                    ChannelUtils.joinChannel(false, getChannelUri(), PreviewChannelActivity.this);
                }
            }
        });

        // the header avatar has a click listener to open the channel details
        final View headerAvatarView = findViewById(R.id.channel_avatar);
        headerAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                openChannelDetails();
            }
        });

        // Handles long-press selection on posts and calls back into populateMenu and
        // onMenuItemClicked.
        actionModeHelper = new ContextualMenuHandler<>(this, this, postsList, R.id.main_toolbar);

        channelData = repository.getChannelPosts(getChannelUri());
        handler = new Handler();
    }

    /**
     * Opens the channel details screen.
     */
    private void openChannelDetails() {
        // The join reason and invoke type extras are passed on unchanged from this activity's
        // intent.
        final Intent channelDetailsIntent = new Intent(PreviewChannelActivity.this, ChannelDetailsActivity.class);
        channelDetailsIntent.putExtra("bbm_channel_uri", getChannelUri());
        // pass along the join reason and invoke type
        channelDetailsIntent.putExtra("com.welbetia.ui.activities.PreviewChannelActivity.join_reason", getIntent().getSerializableExtra("com.welbetia.ui.activities.PreviewChannelActivity.join_reason"));
        channelDetailsIntent.putExtra("com.welbetia.ui.activities.PreviewChannelActivity.invoke_type", getIntent().getSerializableExtra("com.welbetia.ui.activities.PreviewChannelActivity.invoke_type"));
        // The result comes back to onActivityResult under JOIN_REQUEST_CODE.
        startActivityForResult(channelDetailsIntent, JOIN_REQUEST_CODE);
    }

    @Override
    public void onResume() {
        // Each resume restarts all four tasks, so the header and adapters are rebuilt after every
        // pause.
        errorTask.start();
        channelVisibilityCheck.start();
        subscriberCountTask.start();
        adapterSetupCheck.start();

        super.onResume();
    }

    @Override
    public void onPause() {
        // stop any playing video
        if (postAdapter != null) {
            postAdapter.stopVideo();
        }

        errorTask.stop();
        channelVisibilityCheck.stop();
        subscriberCountTask.stop();
        adapterSetupCheck.stop();

        if (listAdapter != null) {
            listAdapter.pause();
        }

        if (actionModeHelper != null) {
            actionModeHelper.finishActionMode();
        }

        // make sure this listener is not used when the activity resumes
        postsList.removeOnLayoutChangeListener(this);
        if (pendingPlayRunnable != null) {
            handler.removeCallbacks(pendingPlayRunnable);
        }

        UiUtils.dismissSnackbar();
        UiUtils.hideKeyboard(PreviewChannelActivity.this);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Adapter, contextual menu and avatar loader resources are freed before the superclass
        // tears down.
        if (postAdapter != null) {
            postAdapter.releaseResources();
        }

        if (actionModeHelper != null) {
            actionModeHelper.release();
        }

        if (channelAvatarLoader != null) {
            channelAvatarLoader.release();
        }

        super.onDestroy();
    }

    @Override
    protected final boolean isPreviewEnabled() throws TaskException {
        // Always reports that preview is enabled.
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 0 with result 1, the channel is reposted; the task returns false while
        // the channel's existence is unknown and true once handled, logging a warning instead of
        // reposting if the channel does not exist.
        if ((requestCode == 0) && (resultCode == 1)) {
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    final Channel itemData = repository.getChannel(getChannelUri());

                    if (itemData.exists == TriState.MAYBE) {
                        return false;
                    }
 else if (itemData.exists == TriState.NO) {
                        UiLogger.logWarning("PreviewChannelActivity tried to repost a channel %s that does not exist", getChannelUri());
                        return true;
                    }

                    ChannelUtils.repostChannel(data, PreviewChannelActivity.this,  itemData);

                    return true;
                }
            });
        } else if (requestCode == JOIN_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.channels_preview_channel_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (menu != null) {
            // Menu visibility is set inside a task because the channel may not be loaded; run
            // returns false until it is.
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    final Channel itemData = repository.getChannel(getChannelUri());

                    if (itemData.exists == TriState.MAYBE) {
                        return false;
                    }

                    // The report and remove-report entries are toggled opposite each other by this
                    // flag, so exactly one of them is shown when both exist.
                    final boolean channelHasActivePosts = itemData.reported;

                    final MenuItem reportChannelMenuItem = menu.findItem(R.id.menu_report_channel);
                    final MenuItem removeReportChannelMenuItem =
                            menu.findItem(R.id.menu_remove_report_channel);

                    if (reportChannelMenuItem != null) {
                        reportChannelMenuItem.setVisible(!channelHasActivePosts);
                    }

                    if (removeReportChannelMenuItem != null) {
                        removeReportChannelMenuItem.setVisible(channelHasActivePosts);
                    }

                    // Disables every item in the preview menu group when the channel has actions
                    // disabled; the items are never re-enabled here.
                    if (itemData.actionsDisabled) {
                        menu.setGroupEnabled(R.id.menu_preview_channel, false);
                    }

                    return true;
                }
            });
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_view_channel_profile:
                openChannelDetails();
                return true;

            case R.id.menu_report_channel:
                ChannelUtils.reportChannel(PreviewChannelActivity.this, getChannelUri());
                return true;

            case R.id.menu_remove_report_channel:
                ChannelUtils.removeChannelReport(getChannelUri());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Click listener for Chat now
     */
    @OnClick
    @Optional
    public void chatNowOnClick() {
        // Bound through the view binding to the chat-now layout only when that layout exists.
        final Channel channel = repository.getChannel(getChannelUri());
        // A joinable chat is joined and the preview closes; otherwise the chat is opened and the
        // preview stays.
        if (channel.joinable) {
            // If Chatbot can be joined, then join it and close this screen
            ChannelUtils.joinChat(channel, this);
            finish();
        } else {
            ChannelUtils.openChat(channel, this);
        }
    }

    @Override
    public final boolean onMenuItemClicked(final MenuItem item, final ArrayList<ChannelPost2> selectedElements) {
        // Actions apply only when exactly one post is selected; the return value says whether the
        // item id was handled.
        boolean idMatched = false;
        if (selectedElements.size() == 1) {
            final ChannelPost2 post = selectedElements.get(0);
            switch (item.getItemId()) {
                case R.id.actionmode_menu_channel_copy_post:
                    ChannelUtils.copyToClipboard(this, this, post.body);
                    idMatched = true;
                    break;
                case R.id.actionmode_menu_channel_repost:
                {
                    // With no cached image, the repost goes out with a null image path.
                    final CachedImage cachedImage = CachedImageFactory.create(post.images, getChannelUri(), post.id);
                    ChannelUtils.repost(this, post.title,
                            post.body,
                            cachedImage == null ? null : cachedImage.path,
                            post.id);

                    idMatched = true;

                }
                break;
                case R.id.actionmode_menu_channel_report_post:
                    // The same item reports the post or removes an existing report, matching the
                    // label chosen in populateMenu.
                    if(post.reported) {
                        ChannelUtils.removePostReport(getChannelUri(), post.id);
                    } else {
                        ChannelUtils.reportPost(this, getChannelUri(), post.id);
                    }
                    idMatched = true;
                    break;
            }
        }

        return idMatched;
    }

    @Override
    public final void populateMenu(final ActionMode mode, final Menu menu, final ArrayList<ChannelPost2> mSelectedElements) {
        // The menu is rebuilt from scratch on every call and stays as it is when nothing is
        // selected.
        final int selectedCount = mSelectedElements.size();

        if (selectedCount > 0) {
            menu.clear();

            // Switching to single choice limits the selection to one post, the only case that gets
            // menu items.
            actionModeHelper.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            if (selectedCount == 1) {
                final ChannelPost2 post = mSelectedElements.get(0);

                mode.getMenuInflater().inflate(R.menu.actionmode_channel_viewchannel, menu);
                // The post title is the header, falling back to the body when the title is empty.
                actionModeHelper.setHeaderTitle(StringUtils.isEmpty(post.title) ? post.body : post.title);

                // do not show share option in preview
                menu.findItem(R.id.actionmode_menu_channel_share_post).setVisible(false);
                if (ChannelUtils.isRepostDisabled(post.postType)) {
                    menu.findItem(R.id.actionmode_menu_channel_repost).setVisible(false);
                }
                // reverse the menu item to remove the complaint when present
                if (post.reported) {
                    // The report entry is added here, not inflated, so its label can show either
                    // remove-complaint or report depending on the post's state.
                    menu.add(0, R.id.actionmode_menu_channel_report_post, 0, getString(R.string.channel_post_secondary_slidemenu_remove_complaint))
                            .setIcon(R.drawable.ic_report);
                } else {
                    menu.add(0, R.id.actionmode_menu_channel_report_post, 0, getString(R.string.channel_post_secondary_slidemenu_report_post))
                            .setIcon(R.drawable.ic_report);
                }
            }
        }
    }

    /**
     * Started in onResume and stopped in onPause or when the channel is restricted; shows an
     * indefinite no-posts snackbar when the posts failed with ChannelNotFound or GeneralFailure,
     * and dismisses it otherwise.
     */
    private final BackgroundTask errorTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            // While posts are still loading the snackbar state is left as it is.
            if (channelData.isPending()) {
                return;
            }

            // a missing channel or a general failure means there are no posts to show
            final boolean noData;
            if ((channelData.hasError() && "ChannelNotFound".equals(channelData.getError()))
                    || "GeneralFailure".equals(channelData.getError())) {
                noData = true;
            } else {
                noData = false;
            }

            if (noData) {
                UiUtils.showSnackbar(PreviewChannelActivity.this, getString(R.string.no_posts), Snackbar.LENGTH_INDEFINITE);
            } else {
                UiUtils.dismissSnackbar();
            }
        }
    };

    /**
     * Fills the header once the channel is known; returning false means the channel or
     * representative contact is still loading, and true means the work is done.
     */
    private final TaskRunner channelVisibilityCheck = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            // A valid channel is required to proceed
            final Channel channel = repository.getChannel(getChannelUri());

            if (channel.exists == TriState.MAYBE) {
                return false;
            }

            // Show an appropriate message for channels which do not exist or are restricted
            else if (channel.exists == TriState.NO) {
                // A missing channel gets the not-found overlay, but the representative section
                // below is still checked.
                showChannelNotFound();
            }
            else if (channel.restricted && !channel.isSubscribed && !channel.joinable) {
                // A restricted channel the user can neither see nor join stops this check, the
                // subscriber count and the error snackbar, leaving only the restricted overlay;
                // adapterSetupCheck keeps running.
                PreviewChannelActivity.this.channelVisibilityCheck.stop();
                PreviewChannelActivity.this.subscriberCountTask.stop();
                PreviewChannelActivity.this.errorTask.stop();
                showChannelRestricted();
            }
            else {
                final ObservingImageView channelAvatar = (ObservingImageView) findViewById(R.id.channel_avatar);
                ObservableValue<AvatarContent> ovAvatar = repository.getChannelAvatar(channel);
                AvatarContent channelAvatarContent =  ovAvatar.get();
                if (channelAvatarContent == null) {
                    ovAvatar = new ObservableValue<>(new AvatarContent(repository.avatarStore.getDefault()));
                }

                // The avatar view is forced to the square size computed in onCreate before the
                // image loads into it.
                channelAvatar.getLayoutParams().height = avatarSize;
                channelAvatar.getLayoutParams().width = avatarSize;

                // load the channel avatar
                channelAvatarLoader.loadImage(channel.avatarUrl, channelAvatar);

                final View zvLayout = findViewById(R.id.channel_show_verified);
                zvLayout.setVisibility(channel.verified ? View.VISIBLE : View.GONE);

                final TextView channelNameView = (TextView) findViewById(R.id.channel_name);

                channelNameView.setText(channel.name, TextView.BufferType.SPANNABLE);

                final TextView channelDescView = (TextView) findViewById(R.id.channel_description);
                if (!StringUtils.isEmpty(channel.description)) {
                    channelDescView.setText(channel.description);
                } else {
                    // An empty description hides its view instead of showing blank text.
                    channelDescView.setVisibility(View.GONE);
                }
            }

            // represent representative channels
            if (ChannelUtils.isRepresentativeType(channel.type)) {
                // A representative channel without a representative id has nothing more to show.
                if (StringUtils.isEmpty(channel.representativeId)) {
                    return true;
                }

                final Contact2 representativeContact = repository.getContact(channel.representativeId);
                // An unknown contact returns false so the check can run again later; a missing one
                // ends the check with no representative shown.
                if (representativeContact.exists == TriState.MAYBE) {
                    return false;
                } else if (representativeContact.exists == TriState.NO) {
                    return true;
                } else {
                    if (viewStubChatBot != null) {
                        // Inflating the stub and binding the inflated view fills the
                        // representative name, label and avatar fields used below.
                        View inflatedView = viewStubChatBot.inflate();
                        ButterKnife.bind(PreviewChannelActivity.this, inflatedView);
                        final HttpFetcher fetcher = new HttpFetcher(PreviewChannelActivity.this, PreviewChannelActivity.this, true, 604800, HttpFetcher.Priority.MEDIUM);
                        representativeAvatarLoader = new ImageLoader(PreviewChannelActivity.this, 100);
                        representativeAvatarLoader.fadeIn = false;
                        representativeAvatarLoader.useDiskCache = false;
                        representativeAvatarLoader.setFetcher(fetcher);
                    }

                    if (channelRepresentativeName != null) {
                        channelRepresentativeName.setText(representativeContact.displayName);
                    }

                    if (channelRepresentativeLabel != null) {
                        channelRepresentativeLabel.setText(channel.name);
                    }

                    if (channelRepresentativeAvatar != null) {
                        if (representativeAvatarLoader != null) {
                            // The loader's target size comes from the avatar view's measured
                            // width, which is 0 if the view has not been measured yet.
                            final int avatarSize = channelRepresentativeAvatar.getMeasuredWidth();
                            representativeAvatarLoader.setImageSize(avatarSize, avatarSize);
                        }

                        channelRepresentativeAvatar.setAvatar(representativeContact.avatarHash, representativeAvatarLoader);
                    }
                }
            }

            return true;
        }
    };

    /**
     * Shows the all-time subscriber count when the stats exist; an empty count is shown as "0",
     * formatted with the default locale's number format.
     */
    private final BackgroundTask subscriberCountTask = new BackgroundTask((byte) 0) {
        @Override
        public final void run() throws TaskException {
            // Show subscriber count
            final ChannelStats stats = repository.getChannelStats(ChannelActivityHelper.buildStatsRequest(getChannelUri(), "AllTime"));

            if (stats.exists == TriState.YES) {
                final TextView subscriberLabelView = (TextView) findViewById(R.id.channel_subscriber_count);

                final NumberFormat numberFormat = NumberFormat.getNumberInstance();

                subscriberLabelView.setText(StringUtils.formatNumber((TextUtils.isEmpty(stats.subscribers) ? "0" : stats.subscribers), numberFormat));
            }
        }
    };

    /**
     * Runner to check whether it is possible to setup the UI adapters to show the posts.
     */
    private final TaskRunner adapterSetupCheck = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            // A valid channel is required to proceed
            final Channel channelData = repository.getChannel(getChannelUri());

            if (channelData.exists == TriState.MAYBE) {
                // Return to retry later
                return false;
            } else if (channelData.exists != TriState.NO) {
                final Context context = PreviewChannelActivity.this.getBaseContext();

                if (postAdapter != null) {
                    // The adapter from an earlier resume is released before a new one replaces it.
                    postAdapter.releaseResources();
                }
                postAdapter = new PostListAdapter(PreviewChannelActivity.this.channelData, channelData, PreviewChannelActivity.this);
                postAdapter.showAdminIcons = false;
                // The wrapping adapter is the one set on the list, so list counts and views come
                // from it.
                listAdapter = new MemberListAdapter(context, postAdapter);
                listAdapter.prefetchCount = 3;
                postsList.setAdapter(listAdapter);
                listAdapter.resume();
            }

            // A channel that does not exist also ends the check, but no adapter is set and the
            // list stays empty.
            return true;
        }
    };

    public enum PostActionType {
        NONE,
        UPDATE
    }

}
