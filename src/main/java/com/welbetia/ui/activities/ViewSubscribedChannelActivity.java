/*
 * Shows a subscribed channel's posts and keeps the app's link to that channel in step with the
 * screen's life. On resume it starts a task that refreshes the options menu once the channel is
 * loaded, clears notifications and marks this channel as current; on pause it stops the task and
 * clears the mark. On destroy it queues a task that unmounts and unsubscribes the channel and
 * sends a remove request for the ids held in idTracker. Menu visibility follows the loaded
 * channel's type, invite setting and reported flag, and actions that need the channel wait until
 * it has loaded.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.model.messages.ChannelKind;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show the posts of a subscribed channel
 */
public class ViewSubscribedChannelActivity extends BaseChannelActivity {
    @Override
    public void onPause() {
        super.onPause();
        refreshTask.stop();
        // Pairs with setCurrentChannel(getChannelUri()) in onResume, so only a resumed screen is
        // marked as the current channel.
        Alaska.getNotificationManager().setCurrentChannel(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTask.start();
        // On resume, all notifications are cancelled and the listeners refreshed before this
        // channel is marked current.
        Alaska.getNotificationManager().cancelAll();
        Alaska.getNotificationManager().refreshListeners();
        Alaska.getNotificationManager().setCurrentChannel(getChannelUri());
    }

    @Override
    public void onDestroy() {
        // The teardown reads channelLoader, so it is queued as a task before super.onDestroy. A
        // pass made while the channel is still MAYBE sends nothing.
        TaskRunner.run(new Task2() {
            @Override
            public boolean run() throws TaskException {
                if (channelLoader.get().exists == TriState.MAYBE) {
                    return false;
                }

                String mCompletePuid = channelLoader.get().completePuid;
                ChannelKind.Unmount unmount = new ChannelKind.Unmount(mCompletePuid);
                // Unmount, Unsubscribe and Remove are sent in that order, each keyed by the
                // channel's completePuid.
                Alaska.getMainModel().send(unmount);
                ChannelKind.Unsubscribe unsubscribe = AppRequestFactory.unsubscribe(channelLoader.get().completePuid);
                Alaska.getMainModel().send(unsubscribe);
                // Remove is sent only when there is at least one id. The copy is what gets cleared
                // afterwards, and idTracker.ids itself is not changed here.
                List<String> channelIds = new ArrayList<String>(idTracker.ids);
                if (channelIds.size() > 0) {
                    ChannelKind.Remove remove = AppRequestFactory.remove(channelLoader.get().completePuid, channelIds);
                    Alaska.getMainModel().send(remove);
                    channelIds.clear();
                }
                return true;
            }
        });
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (menu != null) {
            // build menu option only when the channel is loaded
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    // if channel is uninitialized, leave
                    if (channelLoader.get().exists == TriState.MAYBE) {
                        return false;
                    }

                    // The chat button and the overflow item are shown only when ChannelUtils
                    // reports the channel both as hosted and as official.
                    boolean isSupportedChannelType = ChannelUtils.isBbmHosted(channelLoader.get())
                            && ChannelUtils.isBbmOfficial(channelLoader.get().type);

                    // buttons
                    MenuItem menuAbove = menu.findItem(R.id.button_open_chat);
                    if (menuAbove != null) {
                        menuAbove.setVisible(isSupportedChannelType);
                    }

                    // menu options
                    MenuItem openChat = menu.findItem(R.id.menu_open_chat);
                    if (openChat != null) {
                        openChat.setVisible(isSupportedChannelType);
                    }

                    MenuItem invite = menu.findItem(R.id.menu_channel_invite);
                    if (invite != null) {
                        invite.setVisible(!channelLoader.get().inviteDisabled);
                    }

                    // Report and remove-report are exclusive: exactly one of them is visible,
                    // depending on the reported flag.
                    boolean isReportedChannel = channelLoader.get().reported;
                    MenuItem report = menu.findItem(R.id.menu_report_channel);
                    MenuItem removeReport = menu.findItem(R.id.menu_remove_report_channel);
                    if (report != null) {
                        report.setVisible(!isReportedChannel);
                    }
                    if (removeReport != null) {
                        removeReport.setVisible(isReportedChannel);
                    }

                    MenuItem leave = menu.findItem(R.id.menu_leave_channel);
                    if (leave != null) {
                        leave.setVisible(true);
                    }

                    // Visibility is set first, then a disabled channel disables the whole group.
                    if (channelLoader.get().disabled) {
                        menu.setGroupEnabled(R.id.menu_view_channel, false);
                    }

                    return true;
                }});
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.menu_report_channel:
                // Report and remove-report need only the URI and run at once; open chat and leave
                // wait for the loaded channel.
                ChannelUtils.reportChannel(this, getChannelUri());
                break;
            case R.id.menu_remove_report_channel:
                ChannelUtils.removeChannelReport(getChannelUri());
                break;
            case R.id.button_open_chat:
            case R.id.menu_open_chat:
                openChatTask.start();
                break;
            case R.id.menu_leave_channel:
                TaskRunner.run(new Task2() {
                    @Override
                    public boolean run() throws TaskException {
                        // if channel is uninitialized, leave
                        if (channelLoader.get().exists == TriState.MAYBE) {
                            return false;
                        }

                        ChannelUtils.leaveChannel(channelLoader.get(), ViewSubscribedChannelActivity.this, true);
                        return true;
                    }});
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Opens a chat for the channel
     */
    private final TaskRunner openChatTask = new TaskRunner() {

        @Override
        protected boolean runUntilTrue() throws TaskException {
            if (channelLoader.get().exists == TriState.MAYBE) {
                return false;
            }

            // When openChat returns false, a toast with start_chat_failed is shown.
            if (!ChannelUtils.openChat(channelLoader.get(), ViewSubscribedChannelActivity.this)) {
                UiUtils.showToast(
                        ViewSubscribedChannelActivity.this, getString(R.string.start_chat_failed), -1);
            }

            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super always runs first here; a file result (request 100, RESULT_OK) is then handled as
        // well.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            ChannelUtils.handleFileResult(this, data);
        }
    }

    /**
     * Background task that refreshes the options menu once the channel is loaded
     */
    private final BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            // Once the channel has loaded, invalidateOptionsMenu makes onPrepareOptionsMenu run
            // again so the channel-dependent visibility can be applied.
            if (channelLoader.get().exists == TriState.MAYBE) {
                return;
            }

            invalidateOptionsMenu();
        }
    };
}
