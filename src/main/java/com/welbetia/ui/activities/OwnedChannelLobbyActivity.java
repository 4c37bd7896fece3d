/*
 * Shows a channel's owner lobby as four clickable panes (posts, stats, reports and chats) plus a
 * channel toolbar, all bound to the URI from getChannelUri(). Each pane click logs a gesture and
 * opens a detail activity that receives the channel URI as an extra. The pane tasks, the toolbar
 * observer and the chats presenter are started in onResume and stopped in onPause, so they only
 * run while the activity is in the foreground. After the first layout, the panes are stretched to
 * the tallest pane's height. The options menu reveals the invite, add-post and delete items once
 * channelLoader reports whether the channel exists.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Loader;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.Channel;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.ui.presenter.ChannelChatsPresenter;
import com.welbetia.ui.views.DataStoreChannelDataSource;
import com.welbetia.ui.views.ChannelLobbyChatsPaneView;
import com.welbetia.ui.views.ChannelLobbyPostsPaneView;
import com.welbetia.ui.views.ChannelLobbyReportsPaneView;
import com.welbetia.ui.views.ChannelLobbyStatsPaneView;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;

/**
 * Displays the owner's view of a channel.
 */
public class OwnedChannelLobbyActivity extends ChannelActivity {

    /**
     * The panes are looked up in onCreate. onResume and onPause reach into their task fields, so
     * onCreate must have assigned every one of them before the first resume.
     */
    private ChannelLobbyPostsPaneView postsPane;
    private ChannelLobbyStatsPaneView statsPane;
    private ChannelLobbyReportsPaneView reportsPane;
    private ChannelLobbyChatsPaneView chatsPane;
    /**
     * Its observer is started in onResume and stopped in onPause, in step with the panes.
     */
    ChannelsMainToolbar toolbar;

    public OwnedChannelLobbyActivity() {
        super(MainActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owned_channel_lobby);

        postsPane = (ChannelLobbyPostsPaneView) findViewById(R.id.channel_posts_area);
        // Every pane is bound to the same channel URI.
        postsPane.setChannel(getChannelUri());
        postsPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("Channel URL:" + getChannelUri() + " post clicked", OwnedChannelLobbyActivity.class);
                // If a post exists, the click opens the owned-channel view. Otherwise it opens the
                // add-post screen, which takes the URI under a different extra key.
                if (postsPane.getPostExists()) {
                    Intent intent = new Intent(OwnedChannelLobbyActivity.this, ViewOwnedChannelActivity.class);
                    intent.putExtra("bbm_channel_uri", getChannelUri());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(OwnedChannelLobbyActivity.this, AddChannelPostActivity.class);
                    intent.putExtra("channelURI", getChannelUri());
                    startActivity(intent);
                }
            }
        });

        statsPane = (ChannelLobbyStatsPaneView) findViewById(R.id.channel_stats_area);
        statsPane.setChannel(getChannelUri());
        statsPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("Channel URL:" + getChannelUri() + " stats clicked", OwnedChannelLobbyActivity.class);
                Log.i("lobbydebug", "Click stats frame for channel url: " + getChannelUri());
                Intent intent = new Intent(OwnedChannelLobbyActivity.this, ChannelStatsActivity.class);
                intent.putExtra("bbm_channel_uri", getChannelUri());
                startActivity(intent);
            }
        });

        reportsPane = (ChannelLobbyReportsPaneView) findViewById(R.id.channel_reports_area);
        reportsPane.setChannel(getChannelUri());
        reportsPane.setActivity(this);
        reportsPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("Channel URL:" + getChannelUri() + " reports clicked", OwnedChannelLobbyActivity.class);
                Intent intent = new Intent(OwnedChannelLobbyActivity.this, ChannelReportsActivity.class);
                intent.putExtra("bbm_channel_uri", getChannelUri());
                startActivity(intent);
            }
        });

        chatsPane = (ChannelLobbyChatsPaneView) findViewById(R.id.channel_chats_area);
        // The presenter must be set here, because onResume and onPause call resume and pause on it
        // directly. It is assigned before setChannel is called on the pane.
        chatsPane.presenter = new ChannelChatsPresenter(chatsPane, new DataStoreChannelDataSource(Alaska.getMainModel()));
        chatsPane.context = this;
        chatsPane.setChannel(getChannelUri());
        chatsPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("Channel URL:" + getChannelUri() + " chats clicked", OwnedChannelLobbyActivity.class);
                Intent intent = new Intent(OwnedChannelLobbyActivity.this, ChannelChatListActivity.class);
                intent.putExtra("bbm_channel_uri", getChannelUri());
                startActivity(intent);
            }
        });

        toolbar = (ChannelsMainToolbar) findViewById(R.id.channels_main_toolbar);
        // The title is left empty. bind then ties the toolbar to this activity and channel.
        setToolbarTitle(toolbar, "");
        toolbar.bind(this, getChannelUri());

        // Make sure the boxes for the different panes are all at least as large as the largest one.
        final View paneView = findViewById(R.id.pane_view);
        // Registered on the pane container, so it fires after the panes have been measured and
        // laid out.
        paneView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // These are the heights after layout. For example, with heights 120, 200, 150 and
                // 200, the tallest is 200, so only the posts and reports panes get their layout
                // height set to 200.
                final int postsPaneHeight = postsPane.getHeight();
                final int statsPaneHeight = statsPane.getHeight();
                final int reportsPaneHeight = reportsPane.getHeight();
                final int chatsPaneHeight = chatsPane.getHeight();

                // Only adjust when the pane heights differ
                if (postsPaneHeight != statsPaneHeight || statsPaneHeight != reportsPaneHeight || reportsPaneHeight != chatsPaneHeight) {

                    // Get the largest pane height
                    final int height = Math.max(postsPaneHeight, Math.max(statsPaneHeight, Math.max(reportsPaneHeight, chatsPaneHeight)));

                    // Set all panes to the largest pane height
                    if (postsPaneHeight != height) {
                        // Only panes shorter than the tallest have their layout parameters
                        // changed. The tallest keeps its own settings.
                        postsPane.getLayoutParams().height = height;
                    }

                    if (statsPaneHeight != height) {
                        statsPane.getLayoutParams().height = height;
                    }

                    if (reportsPaneHeight != height) {
                        reportsPane.getLayoutParams().height = height;
                    }

                    if (chatsPaneHeight != height) {
                        chatsPane.getLayoutParams().height = height;
                    }
                }

                // The listener removes itself after its first call, so the heights are evened out
                // on the first layout only. Later layout changes leave the panes as they are.
                paneView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the same tasks that onPause stops, so each resume restarts them. This also asks
        // for fresh stats for the pane's channel.
        toolbar.observer.start();
        postsPane.backgroundTask.start();
        statsPane.loadTask.start();
        ChannelActivityHelper.requestChannelStats(statsPane.channel);
        reportsPane.postLoadTask.start();
        reportsPane.commentLoadTask.start();
        reportsPane.refreshTask.start();
        chatsPane.presenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume and stops each started task. The stats request has no matching stop.
        toolbar.observer.stop();
        postsPane.backgroundTask.stop();
        statsPane.loadTask.stop();
        reportsPane.postLoadTask.stop();
        reportsPane.commentLoadTask.stop();
        reportsPane.refreshTask.stop();
        chatsPane.presenter.pause();
    }

    /**
     * Loads the channel record for this activity's URI from the main model. onPrepareOptionsMenu
     * reads it to learn whether the channel exists.
     */
    protected final Loader<Channel> channelLoader = new Loader<Channel>() {
        @Override
        protected Channel compute() throws TaskException {
            return Alaska.getMainModel().getChannel(OwnedChannelLobbyActivity.this.getChannelUri());
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channels_view_channel_menu_items, menu);
        // The items are inflated first, then the superclass can add its own or adjust them.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Once the channel has loaded, show the invite, add post and delete items
        if (menu != null) {
            // While the channel's existence is still MAYBE, the task returns false and the items
            // stay as inflated. Once existence is known, the five owner items are made visible and
            // the task returns true.
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    if (channelLoader.get().exists == TriState.MAYBE) {
                        return false;
                    }

                    MenuItem menuItem = menu.findItem(R.id.button_channel_invite);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                    menuItem = menu.findItem(R.id.menu_channel_invite);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                    menuItem = menu.findItem(R.id.button_channel_add_post);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                    menuItem = menu.findItem(R.id.menu_channel_add_post);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                    menuItem = menu.findItem(R.id.menu_delete_channel);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                    return true;
                }
            });
        }
        // The superclass result is returned whatever the task decided.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Intent intent;
        // The button and menu ids for invite share one case, as do the two for add-post, so both
        // entry points behave the same.
        switch (item.getItemId()) {
            case R.id.menu_view_channel_profile:
                intent = new Intent(this, ChannelDetailsActivity.class);
                intent.putExtra("bbm_channel_uri", getChannelUri());
                startActivity(intent);
                result = true;
                break;
            case R.id.button_channel_invite:
            case R.id.menu_channel_invite:
                ChannelUtils.inviteToChannel(getChannelUri(), this);
                result = true;
                break;
            case R.id.button_channel_add_post:
            case R.id.menu_channel_add_post:
                intent = new Intent(this, AddChannelPostActivity.class);
                intent.putExtra("channelURI", getChannelUri());
                startActivity(intent);
                result = true;
                break;
            case R.id.menu_channel_settings:
                ChannelUtils.openChannelSettings(this, getChannelUri());
                result = true;
                break;
            case R.id.menu_delete_channel:
                ChannelUtils.deleteChannel(getChannelUri(), this, true);
                result = true;
                break;
            default:
                // An unhandled id is logged as an error and passed to the superclass, whose result
                // is returned.
                AppLogger.logError("Unexpected other menu selected", new Object[0]);
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
