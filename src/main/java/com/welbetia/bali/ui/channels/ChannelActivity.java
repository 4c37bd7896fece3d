package com.welbetia.bali.ui.channels;

import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

/**
 * Base of the screens that show one channel. The channel comes with the starting intent, as its
 * URI under "bbm_channel_uri".
 */
public abstract class ChannelActivity extends BaliWatchedActivity {

    /**
     * The screen the up arrow leads to; null when the up arrow just closes this one.
     */
    protected final Class<? extends android.app.Activity> parentActivity;

    protected ChannelActivity() {
        this(null);
    }

    protected ChannelActivity(Class<? extends android.app.Activity> parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * @return the URI of the channel this screen shows, null when the intent carries none
     */
    public String getChannelUri() {
        return getIntent().getStringExtra("bbm_channel_uri");
    }

    /**
     * Whether the screen shows the channel as a preview (to a user who has not joined it); the
     * preview screen says yes.
     */
    protected boolean isPreviewEnabled() throws com.welbetia.async.TaskException {
        return false;
    }

    // ---- The channel going away while the screen shows it

    /**
     * Set once the screen found its channel gone: the next back press leaves the screen.
     */
    private boolean channelGone;

    /**
     * Whether the toolbar shows the up arrow.
     */
    protected boolean shouldShowUpButton() throws com.welbetia.async.TaskException {
        return false;
    }

    /**
     * Whether the screen has nothing left to show: its channel is known not to exist (deleted, or
     * left by the user).
     */
    protected boolean isReadyToFinish() throws com.welbetia.async.TaskException {
        String channelUri = getChannelUri();
        return channelUri != null
                && com.zennonix.app.Alaska.getMainModel().getChannel(channelUri).exists == com.welbetia.util.TriState.NO;
    }

    /**
     * Drops what the screen loaded of the channel.
     */
    protected void resetState() throws com.welbetia.async.TaskException {
    }

    /**
     * Stops the screen's own watchers of the channel.
     */
    protected void cleanup() throws com.welbetia.async.TaskException {
    }

    /**
     * Stops showing the channel's content (the screen stays until the user goes back).
     */
    protected void refreshContent() throws com.welbetia.async.TaskException {
    }

    /**
     * Makes the next back press leave the screen.
     */
    protected void finishOnBack() throws com.welbetia.async.TaskException {
        channelGone = true;
    }

    private final com.welbetia.async.BackgroundTask channelWatcher = new com.welbetia.async.BackgroundTask() {
        @Override
        protected void run() throws com.welbetia.async.TaskException {
            if (!channelGone && isReadyToFinish()) {
                resetState();
                cleanup();
                refreshContent();
                finishOnBack();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(shouldShowUpButton());
            }
        } catch (com.welbetia.async.TaskException e) {
            // not known yet: the toolbar keeps its arrow
        }
        channelWatcher.start();
    }

    @Override
    public void onPause() {
        channelWatcher.stop();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (channelGone) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The up arrow leads to the parent screen when the screen names one.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home && parentActivity != null) {
            startActivity(new android.content.Intent(this, parentActivity)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What the screen's channel action does; nothing unless the screen says.
     */
    protected void handleChannelAction() {
    }
}
