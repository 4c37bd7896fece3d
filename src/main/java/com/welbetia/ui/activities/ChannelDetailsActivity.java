/*
 * Shows a channel's details. onCreate puts a ChannelDetailsFragment holding the channel URI into
 * the container and binds the toolbar to the same URI. Between onResume and onPause the refresher
 * task invalidates the options menu once the channel's existence is no longer MAYBE. That makes
 * onPrepareOptionsMenu show or hide the barcode item from the channel's barcodeDisabled flag. The
 * barcode item opens the invite barcode screen, and any RESULT_OK result, whatever its request
 * code, is passed to InviteHelper.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Channel;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.fragments.ChannelDetailsFragment;
import com.welbetia.util.TriState;

/**
 * The details view for channels.
 */
public class ChannelDetailsActivity extends ChannelActivity {

    /**
     * Kept so refreshContent can stop the fragment's watchers after the transaction has placed it.
     */
    private ChannelDetailsFragment previewFragment;

    ChannelsMainToolbar toolbar;

    @Override
    protected final boolean shouldShowUpButton() throws TaskException {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            final InviteHelper inviteHelper = InviteHelper.getInstance(getApplicationContext());
            inviteHelper.handle(data, this);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_details);
        toolbar = (ChannelsMainToolbar) findViewById(R.id.channels_main_toolbar);
        setToolbarTitle(toolbar, "");
        toolbar.bind(this, getChannelUri());
        // Clears the header click listener, so tapping the toolbar header here does nothing.
        toolbar.setHeaderClickListener(null);

        final android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        previewFragment = new ChannelDetailsFragment();
        // Set before the transaction commits, so the fragment has its channel when it is created.
        previewFragment.channelUri = this.getChannelUri();
        trans.replace(R.id.channel_preview_fragment_container, previewFragment);
        trans.commit();
    }

    @Override
    protected final void refreshContent() throws TaskException {
        super.refreshContent();

        final ChannelDetailsFragment fragment = previewFragment;
        fragment.visibilityWatcher.stop();
        fragment.subscriberWatcher.stop();
        fragment.getView().setClickable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        toolbar.observer.start();
        // The refresher runs only while resumed; onPause stops it before calling super.
        refresher.start();
    }

    @Override
    public void onPause() {
        if (refresher != null) {
            refresher.stop();
        }
        toolbar.observer.stop();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channels_details_menu_items, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (menu != null) {
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    Channel c = Alaska.getMainModel().getChannel(getChannelUri());
                    // Touches the barcode item only once existence is known, then returns true.
                    // While existence is MAYBE it returns false and the item keeps its inflated
                    // visibility.
                    if (c.exists != TriState.MAYBE) {
                        final MenuItem barcode = menu.findItem(R.id.button_channel_barcode);
                        if (barcode != null) {
                            barcode.setVisible(!c.barcodeDisabled);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.button_channel_barcode:
                // The request code passed here is not checked again; onActivityResult acts on any
                // RESULT_OK.
                InviteHelper.startChannelBarcode(this, 1001, this.getChannelUri());
                result = true;
                break;
            default:
                AppLogger.logDebug("Unexpected other menu selected", new Object[0]);
                // Any other item is logged and handed to the base class.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private final BackgroundTask refresher = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            Channel c = Alaska.getMainModel().getChannel(getChannelUri());
            // Invalidating the menu re-runs onPrepareOptionsMenu so the barcode item follows the
            // channel's loaded state.
            if (c.exists != TriState.MAYBE) {
                invalidateOptionsMenu();
            }
        }
    };
}
