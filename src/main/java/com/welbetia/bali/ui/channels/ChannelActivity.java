package com.welbetia.bali.ui.channels;

import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

/**
 * Base of the screens that show one channel. The channel comes with the starting intent, as its
 * URI under "bbm_channel_uri".
 */
public abstract class ChannelActivity extends BaliWatchedActivity {

    /**
     * @return the URI of the channel this screen shows, null when the intent carries none
     */
    public String getChannelUri() {
        return getIntent().getStringExtra("bbm_channel_uri");
    }

    /**
     * The channel's URI, under the name the reports screens use for it.
     */
    public final String getChannelId() {
        return getChannelUri();
    }

    /**
     * The channel's URI, which the subscribers screen searches its subscribers by.
     */
    public final String getSearchQuery() {
        return getChannelUri();
    }

    /**
     * Whether the screen shows the channel as a preview (to a user who has not joined it); the
     * preview screen says yes.
     */
    protected boolean isPreviewEnabled() throws com.welbetia.async.TaskException {
        return false;
    }
}
