/*
 * Shows one channel's posts in a list and keeps that list in step with the activity lifecycle.
 * onCreate builds the views, fetches the post list and wires a contextual menu handler. onResume
 * starts the toolbar observer and the error monitor, and runs a task that creates or refreshes the
 * adapter and sends a view request once the channel's existence is settled. onPause and onDestroy
 * stop and release the same pieces. Selection menus go through populateMenu and onMenuItemClicked,
 * which act on one selected post and read the owner, subscribed and private flags from
 * channelLoader.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelPost2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Messages;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.Loader;
import com.welbetia.async.StateMonitor;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.adapters.PostListAdapter;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;

/**
 * The class implements the contextual menu callbacks itself, so pagingHelper is created with this
 * activity as both context and callback.
 */
public abstract class BaseChannelActivity extends ChannelActivity implements ContextualMenuHandler.ActionCallback {

    /**
     * Stays null until the resume task first finds the channel ready, and is set back to null in
     * onDestroy, hence the null checks in onPause, finish and onDestroy.
     */
    protected PostListAdapter adapter;

    /**
     * The ids of the posts this screen loaded, which the core may drop when it closes.
     */
    protected final PostIdTracker idTracker = new PostIdTracker();

    /**
     * Collects post ids in the order they were first seen.
     */
    protected static final class PostIdTracker {
        /**
         * LinkedHashSet keeps first-seen order and ignores a repeated id, so tracking "a", "b",
         * "a" leaves [a, b].
         */
        public final java.util.Set<String> ids = new java.util.LinkedHashSet<>();

        public void track(String postId) {
            // Null and empty ids are skipped, so the set holds only non-empty strings.
            if (postId != null && !postId.isEmpty()) {
                ids.add(postId);
            }
        }
    }
    /**
     * ContextualMenuHandler to support the contextual menu
     */
    private ContextualMenuHandler<ChannelPost2> pagingHelper;
    /**
     * Main list view where posts are displayed.
     */
    private ListView postList;
    /**
     * Main toolbar
     */
    private ChannelsMainToolbar toolbar;
    /**
     * Posts of the channel shown by this activity.
     */
    private ChannelCommentList<ChannelPost2> channel;

    /**
     * Supplies the Channel record, read through get(), that the resume task, the repost path and
     * both menu callbacks depend on.
     */
    protected final Loader<Channel> channelLoader = new Loader<Channel>() {
        @Override
        protected final Channel compute() throws TaskException {
            // Looks the channel up in the main model by the same URI that onCreate uses for the
            // post list.
            return Alaska.getMainModel().getChannel(getChannelUri());
        }
    };

    /**
     * Shows a notice when the channel posts could not be found or loaded.
     */
    private final StateMonitor errorHandler = new StateMonitor((byte) 0) {
        // Does nothing while the post list is still pending. Once it settles, only the
        // ChannelNotFound and GeneralFailure errors show the no-posts notice, and any other state,
        // including other errors, hides it.
        @Override
        protected final void run() throws TaskException {
            if (!channel.isPending()) {
                if (channel.hasError()
                        && (channel.getError().equals("ChannelNotFound") || channel.getError().equals("GeneralFailure"))) {
                    UiUtils.showNotice(BaseChannelActivity.this, getString(R.string.no_posts), 0);
                } else {
                    UiUtils.hideNotice();
                }
            }
        }
    };

    /**
     * Protected, so subclasses can call or override it; the invite menu item reaches it through
     * onOptionsItemSelected.
     */
    protected void invite() {
        ChannelUtils.inviteToChannel(getChannelUri(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing only when rows exist refreshes views kept from before the pause without
        // touching an empty list.
        if (this.postList.getChildCount() > 0) {
            this.postList.invalidateViews();
        }
        // Started here and stopped in onPause, so the toolbar observer runs only between those two
        // calls.
        this.toolbar.observer.start();
        TaskRunner.run(new Task2() {
            @Override
            public final boolean run() throws TaskException {
                boolean processed;
                // While the channel's existence is still MAYBE, or while channel is null, nothing
                // is shown and the task reports false.
                if (channelLoader.get().exists == TriState.MAYBE) {
                    processed = false;
                } else if (channel != null) {
                    // Create list adapter the first time we're ready to display the channel
                    if (adapter == null) {
                        adapter = new PostListAdapter(channel, channelLoader.get(),
                                BaseChannelActivity.this);
                        postList.setAdapter(adapter);
                    } else {
                        // On later resumes the existing adapter is kept and only its rows are
                        // redrawn.
                        postList.invalidateViews();
                    }
                    // Both paths then refresh the adapter's data.
                    adapter.refresh();
                    // Each resume that finds the channel ready sends a view request targeting the
                    // whole channel, unlike onItemClicked, which targets a single post.
                    Messages.ChannelKind.Request request = DataStore.AppRequestFactory.createViewRequest(
                            channelLoader.get().uri,
                            Messages.ChannelKind.Request.Target.Channel);
                    Alaska.getMainModel().send(request);
                    processed = true;
                } else {
                    processed = false;
                }
                return processed;
            }
        });
        // The error monitor starts last and is stopped in onPause, so the no-posts notice only
        // changes while the screen is resumed.
        this.errorHandler.start();
    }

    @Override
    public void onPause() {
        // Only an existing adapter has playback and loads to stop: it is paused, the visible rows'
        // video URIs are cleared, video stops and pending loads are cancelled.
        if (adapter != null) {
            adapter.pause();
            PostListAdapter.clearVisiblePostVideoUris(postList);
            adapter.stopVideo();
            adapter.cancelLoads();
        }
        UiUtils.onActivityPause(this);
        errorHandler.stop();
        UiUtils.hideNotice();
        toolbar.observer.stop();
        // An open selection mode is closed so that it does not carry over past the pause.
        if (this.pagingHelper != null) {
            this.pagingHelper.finishActionMode();
        }
        // super.onPause runs last, after every part of this screen has been stopped.
        super.onPause();
    }

    @Override
    public void finish() {
        // Releases the adapter's resources as soon as the activity starts finishing; onDestroy
        // releases them again and also cancels loads.
        if (adapter != null) {
            adapter.releaseResources();
        }
        super.finish();
    }

    @Override
    public final String itemKey(Object o) {
        // Gives no key for any item, whatever object is passed.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_channel);

        postList = (ListView) findViewById(R.id.channel_post_list);
        toolbar = (ChannelsMainToolbar) findViewById(R.id.channels_main_toolbar);
        // The title starts empty and the toolbar is then bound to the channel URI.
        setToolbarTitle(toolbar, "");
        toolbar.bind(this, getChannelUri());

        // Fetched once per creation and read by the resume task and errorHandler; onDestroy clears
        // it.
        channel = Alaska.getMainModel().getChannelPosts(getChannelUri());
        // Created last, after postList exists, because the handler is attached to that list and to
        // the toolbar id.
        pagingHelper = new ContextualMenuHandler<ChannelPost2>(this, this, postList, R.id.channels_main_toolbar);
    }

    @Override
    public void onDestroy() {
        // Android can destroy an activity without finish being called, so resources are released
        // and loads cancelled here as well before the reference is dropped.
        if (adapter != null) {
            adapter.releaseResources();
            adapter.cancelLoads();
            adapter = null;
        }
        pagingHelper.release();
        postList = null;
        channel = null;
        super.onDestroy();
    }

    /**
     * Static and public, so a single value is shared by every instance and can be changed from any
     * class.
     */
    public static int pageSize = 10;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channels_view_channel_menu_items, menu);

        // The channel items are inflated before the superclass gets to add or adjust its own.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so each known item reports the selection as handled; only the default case
        // takes the superclass's answer.
        boolean result = true;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_view_channel_profile:
                intent = new Intent(this, ChannelDetailsActivity.class);
                // The profile screen receives the channel URI under the bbm_channel_uri extra.
                intent.putExtra("bbm_channel_uri", getChannelUri());
                startActivity(intent);
                break;
            case R.id.menu_channel_settings:
                ChannelUtils.openChannelSettings(this, getChannelUri());
                break;
            case R.id.menu_channel_invite:
                invite();
                break;
            default:
                // An unknown id is logged as an error before being passed to the superclass.
                AppLogger.logError("Unexpected other menu selected", new Object[0]);
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode 0 together with resultCode 1 leads to a repost; any other result is
        // ignored here.
        if (requestCode == 0 && resultCode == 1) {
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    boolean processed;
                    // The repost waits until the channel's existence is no longer MAYBE, then
                    // hands the returned intent and the Channel to ChannelUtils.
                    if (channelLoader.get().exists == TriState.MAYBE) {
                        processed = false;
                    } else {
                        ChannelUtils.repostChannel(data, BaseChannelActivity.this, channelLoader.get());
                        processed = true;
                    }
                    return processed;
                }
            });
        }
    }

    @Override
    public final void onItemClicked(Object o) {
        // The cast means any item that is not a ChannelPost2 throws ClassCastException; a null
        // item does nothing.
        ChannelPost2 post = (ChannelPost2) o;
        if (post != null) {
            // Opens the post first, then sends a view request targeting it.
            ChannelUtils.openChannelPost(this, post.id,
                    post.channelUri, false);
            Messages.ChannelKind.Request req = DataStore.AppRequestFactory.createViewRequest(post.channelUri,
                    Messages.ChannelKind.Request.Target.Post);
            // The post id is attached only when it is non-empty, so a post without an id still
            // sends the request, just without one.
            if (!StringUtils.isEmpty(post.id)) {
                req.setPostId(post.id);
            }
            Alaska.getMainModel().send(req);
        }
    }

    /**
     * Override to handle menu actions when in ContextualMenu mode
     */
    @Override
    public final boolean onMenuItemClicked(MenuItem item, ArrayList checkedItems) {
        boolean handled = false;

        // Acts only when exactly one post is selected; with none or several selected, or for an
        // unknown menu id, it returns false.
        if (checkedItems.size() == 1) {
            ChannelPost2 items = (ChannelPost2) checkedItems.get(0);

            switch (item.getItemId()) {
                case R.id.actionmode_menu_channel_copy_post: {
                    // Copies the post body, not its title.
                    ChannelUtils.copyToClipboard(this, this, items.body);
                    handled = true;
                    break;
                }
                case R.id.actionmode_menu_channel_share_post: {
                    ChannelUtils.sharePost(this, channelLoader.get().uri,
                            items.id);
                    handled = true;
                    break;
                }
                case R.id.actionmode_menu_channel_report_post:
                    // Reporting toggles: an already reported post has its report removed,
                    // otherwise a new report is filed.
                    if (items.reported) {
                        ChannelUtils.removePostReport(channelLoader.get().uri,
                                items.id);
                    } else {
                        ChannelUtils.reportPost(this, channelLoader.get().uri,
                                items.id);
                    }
                    handled = true;
                    break;
                case R.id.actionmode_menu_channel_delete_post:
                    ChannelUtils.deletePost(channelLoader.get().uri,
                            items.id, this);
                    handled = true;
                    break;
                case R.id.actionmode_menu_channel_repost:
                    // The cached image may be null, in which case the repost carries no image
                    // path.
                    CachedImage cachedImage = CachedImageFactory.create(items.images,
                            channelLoader.get().uri, items.id);
                    ChannelUtils.repost(this, items.title, items.body,
                            cachedImage == null ? null : cachedImage.path, items.id);
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    /**
     * Override to define the menu (items) to be displayed in the ContextualMenu
     *
     * @param actionMode The ActionMode object presenting the contextual menu
     * @param menu       The menu to be displayed in the contextual menu.
     */
    @Override
    public final void populateMenu(ActionMode actionMode, Menu menu, ArrayList list) {
        int size = list.size();
        // An empty selection leaves the menu untouched.
        if (size > 0) {
            // For one or more selected posts the menu is cleared and single choice is set, but
            // items are added only when exactly one post is selected.
            menu.clear();
            // enable single selection
            pagingHelper.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            if (size == 1) {
                boolean isRepostAllowed = true;
                ChannelPost2 items = (ChannelPost2) list.get(0);
                // Single selection
                actionMode.getMenuInflater().inflate(R.menu.actionmode_channel_viewchannel, menu);
                // The header shows the title, or the body when the title is empty.
                pagingHelper.setHeaderTitle(StringUtils.isEmpty(items.title) ? items.body : items.title);
                // The owner gets a delete item; a subscriber who is not the owner gets a report
                // item instead, and a user who is neither gets neither.
                if (channelLoader.get().isOwner) {
                    menu.add(0, R.id.actionmode_menu_channel_delete_post, 0, this.getString(R.string.delete_post)).setIcon(R.drawable.ic_delete);
                } else if (channelLoader.get().isSubscribed) {
                    // In a private channel a subscriber can neither share nor repost.
                    if (channelLoader.get().isPrivate) {
                        MenuItem it = menu.findItem(R.id.actionmode_menu_channel_share_post);
                        it.setVisible(false);
                        isRepostAllowed = false;
                    }
                    // If the post is already reported then just show the remove report option
                    if (!items.reported) {
                        // Both branches use the same item id, so onMenuItemClicked chooses between
                        // report and remove from the post's reported flag, not from the label.
                        menu.add(0, R.id.actionmode_menu_channel_report_post, 0, this.getString(R.string.channel_post_secondary_slidemenu_report_post)).setIcon(R.drawable.ic_header_channel_report);
                    } else {
                        menu.add(0, R.id.actionmode_menu_channel_report_post, 0, this.getString(R.string.channel_post_secondary_slidemenu_remove_complaint)).setIcon(R.drawable.ic_header_channel_report);
                    }
                }
                // Dont allow the user to repost promoted posts
                if (ChannelUtils.isPromoted(items.postType)) {
                    isRepostAllowed = false;
                }
                // Repost is hidden for subscribers of private channels and for promoted posts; the
                // owner of a private channel still sees it unless the post is promoted.
                if (!isRepostAllowed) {
                    MenuItem it = menu.findItem(R.id.actionmode_menu_channel_repost);
                    it.setVisible(false);
                }
            }
        }
    }
}
