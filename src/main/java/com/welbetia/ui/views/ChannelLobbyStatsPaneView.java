/*
 * Shows the all-time subscriber, visit and post counts of a channel. loadTask builds a stats
 * request from the channel and "AllTime", reads the stats from the main model, and writes each
 * value into its text view using the default locale's number format. bindViews sets the layout and
 * caption and finds the three count views. The channel must be set before loadTask runs, because
 * the request is built from it.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.ChannelStats;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.ui.activities.ChannelActivityHelper;
import com.welbetia.util.StringUtils;

import java.text.NumberFormat;

/** ChannelLobbyStatsPaneView is a view that displays the stats of an owned channel. */
public class ChannelLobbyStatsPaneView extends ShadowFrame {

    /** Channel of viewing channel */
    public String channel;

    /** Subscribers count */
    private TextView subscribersCount;
    /** Visits count */
    private TextView visitsCount;
    /** Posts count */
    private TextView postsCount;

    /** Background task used to load stats of viewing channel */
    public final BackgroundTask loadTask = new BackgroundTask() {
        // Runs after bindViews, since it writes into the count views found there.
        @Override public final void run() throws TaskException {
            // Show stats
            ChannelStats stats = Alaska.getMainModel().getChannelStats(ChannelActivityHelper.buildStatsRequest(channel, "AllTime"));
            NumberFormat numberFormatter = NumberFormat.getNumberInstance();
            // An empty value shows "0". Otherwise the string is parsed as a long and grouped by
            // the locale, for example "12345" becomes "12,345" in an English locale.
            subscribersCount.setText(StringUtils.isEmpty(stats.subscribers) ? "0" : numberFormatter.format(Long.parseLong(stats.subscribers)));
            visitsCount.setText(StringUtils.isEmpty(stats.visits) ? "0" : numberFormatter.format(Long.parseLong(stats.visits)));
            postsCount.setText(StringUtils.isEmpty(stats.posts) ? "0" : numberFormatter.format(Long.parseLong(stats.posts)));
        }
    };


    public ChannelLobbyStatsPaneView(final Context context) {
        super(context);
    }

    public ChannelLobbyStatsPaneView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelLobbyStatsPaneView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void bindViews(final Context context) {
        super.bindViews(context);

        // The caption and count lookups below depend on this layout being set first.
        setViewStub(R.layout.activity_owned_channel_stats_pane);

        TextView paneCaption = (TextView)findViewById(R.id.channel_bottom_caption);
        paneCaption.setText(context.getString(R.string.stats_caption));


        subscribersCount = (TextView)findViewById(R.id.channel_number_of_subscribers);
        visitsCount = (TextView)findViewById(R.id.channel_number_of_visits);
        postsCount = (TextView)findViewById(R.id.channel_number_of_posts);
    }

    /**  Set the channel of viewing channel. */
    public void setChannel(String channel) {
        // Must be called before loadTask runs.
        this.channel = channel;
    }
}
