/*
 * Shows a channel's settings screen. A background task fills the switches from the loaded Channel
 * once its owner state is settled. On back press, a retry task compares each switch with the
 * Channel's values and sends only the differences. The office-hours schedule and always-available
 * flag are kept in fields: they are seeded from the Channel and replaced by the result of the
 * schedule screen that onViewSchedule opens, so the back-press comparison sees the edited
 * schedule. settingsLoaded links the two paths: it is set once the switches are filled and cleared
 * by resetState. Owner-only rows are hidden for non-owners, while the include-activities switch is
 * filled and compared for every viewer.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelConstants.ChannelKind.ChannelUpdate;
import com.welbetia.model.DataStore;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.RetryTask;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSettingsActivity extends ChannelActivity {

    private final AppModels appSettings = Alaska.getAppModels();
    /**
     * Serves both the Channel read by channelLoader and the change requests sent from
     * onBackPressed.
     */
    private final DataStore channelService = Alaska.getMainModel();

    /**
     * Computes the Channel for channelUri, which is assigned in onCreate; the fill task and the
     * back-press task both read it through get.
     */
    private final Loader<Channel> channelLoader = new Loader<Channel>() {
        @Override
        protected final Channel compute() throws TaskException {
            return ChannelSettingsActivity.this.channelService.getChannel(ChannelSettingsActivity.this.channelUri);
        }
    };

    private RelativeLayout chatScheduleLayout;
    private TextView chatHoursText;
    private SwitchCompat allowChatSwitch;
    private SwitchCompat allowCommentsSwitch;
    private SwitchCompat approveCommentsSwitch;
    private SwitchCompat searchableSwitch;
    private SwitchCompat includeActivitiesSwitch;

    /**
     * Working copy of the schedule. It is seeded from the channel's officeHoursJson only when
     * still null, replaced by a schedule-screen result, and compared as a string with the
     * channel's JSON on back press.
     */
    private JSONArray officeHours;
    /**
     * Working copy of the always-available flag. It is changed only through setAlwaysAvailable, so
     * the chat-hours label stays in step with it.
     */
    private boolean alwaysAvailable;
    private String channelUri;

    /**
     * Becomes true after the first full fill, so later runs of settingsTask do not overwrite the
     * user's toggles; resetState sets it back to false.
     */
    private boolean settingsLoaded = false;
    /**
     * Started in onResume and stopped in onPause and resetState. Any exception, including one from
     * the loader, is logged and leaves settingsLoaded false, so a later run can fill again.
     */
    private final BackgroundTask settingsTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            Channel channel;
            try {
                // Nothing is filled until the owner state is known. Until then settingsLoaded stays
                // false, so onBackPressed sends no changes.
                if (!ChannelSettingsActivity.this.settingsLoaded && ChannelSettingsActivity.this.channelLoader.get().ownerState != TriState.MAYBE) {
                    // Seeds the schedule only when none is held, so a schedule already returned by
                    // the schedule screen is not replaced.
                    if (officeHours == null) {
                        officeHours = new JSONArray(ChannelSettingsActivity.this.channelLoader.get().officeHoursJson);
                    }
                    channel = ChannelSettingsActivity.this.channelLoader.get();
                    boolean showSettings = false;
                    findViewById(R.id.channel_owner_settings).setVisibility(channel.isOwner ? View.VISIBLE : View.GONE);
                    if(channel.isOwner) {
                        View allowChatSwitchRow = findViewById(R.id.channel_owner_settings_allow_chat);
                        // When chat is hidden, the row is removed, and neither the schedule row
                        // nor alwaysAvailable is set from the channel here.
                        if(ChannelUtils.isChatHidden(channel.chatSettings)) {
                            allowChatSwitchRow.setVisibility(View.GONE);
                        }
                        else {
                            showSettings = ChannelUtils.isChatAllowed(channel.chatSettings);
                            allowChatSwitchRow.setVisibility(View.VISIBLE);
                            // setChecked fires the change listener only when the state actually
                            // changes, so the schedule row's visibility is also set directly on
                            // the next line.
                            allowChatSwitch.setChecked(showSettings);
                            setChatScheduleVisible(showSettings);
                            setAlwaysAvailable(channel.officeHoursAlwaysAvailable);
                        }

                        allowCommentsSwitch.setChecked(channel.commentsEnabled);
                        approveCommentsSwitch.setChecked(channel.approveComments);
                        // A search-locked channel shows the searchable switch off and disabled, so
                        // the owner cannot turn search on.
                        if(channel.searchLocked) {
                            searchableSwitch.setEnabled(false);
                            searchableSwitch.setChecked(false);
                        }
                        else {
                            searchableSwitch.setChecked(channel.searchable);
                        }
                    }
                    // showSettings is reused for the hidden flag, and the switch shows its
                    // inverse: activitiesHidden true leaves the switch off.
                    showSettings = channel.activitiesHidden;
                    includeActivitiesSwitch.setChecked(!showSettings);

                    ChannelSettingsActivity.this.settingsLoaded = true;
                }
            }
            catch (Exception e) {
                AppLogger.logError(e);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_settings);
        channelUri = getChannelUri();
        chatScheduleLayout = (RelativeLayout) findViewById(R.id.chat_schedule);
        chatHoursText = (TextView) findViewById(R.id.chat_hours);
        allowChatSwitch = (SwitchCompat) findViewById(R.id.allow_bbm_chats);
        allowCommentsSwitch = (SwitchCompat) findViewById(R.id.allow_bbm_comments);
        approveCommentsSwitch = (SwitchCompat) findViewById(R.id.approve_bbm_comments);
        searchableSwitch = (SwitchCompat) findViewById(R.id.searchable_channel);
        includeActivitiesSwitch = (SwitchCompat) findViewById(R.id.include_activities_in_updates);

        // Keeps the schedule row in step with the chat switch, both for user toggles and for
        // setChecked calls made by the fill task.
        allowChatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean checked) {
                onAllowChatClicked(button);
            }
        });

        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.channel_settings, true));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (settingsLoaded) {
            // Runs after the screen has begun closing. run reports not done while the owner
            // state is still MAYBE, and returns true once changes are sent or nothing differs.
            TaskRunner.run(new RetryTask() {
                @Override
                public final boolean run() throws TaskException {
                    if (ChannelSettingsActivity.this.channelLoader.get().ownerState == TriState.MAYBE) {
                        return false;
                    }
                    Channel channel = ChannelSettingsActivity.this.channelLoader.get();
                    JSONObject channelOwnerSettings = new JSONObject();
                    try {
                        if (channel.isOwner) {
                            // The schedule is only sent while chat is on, chat is not always
                            // available and the schedule has changed.
                            if(allowChatSwitch.isChecked() != ChannelUtils.isChatEnabled(channel.chatSettings)) {
                                channelOwnerSettings.put("chatEnabled", allowChatSwitch.isChecked());
                            }

                            if(alwaysAvailable != channel.officeHoursAlwaysAvailable) {
                                channelOwnerSettings.put("officeHoursAlwaysAvailable", alwaysAvailable);
                            }

                            if (allowChatSwitch.isChecked() && !alwaysAvailable &&
                                    (officeHours.toString().compareTo(channel.officeHoursJson.toString()) != 0)){
                                channelOwnerSettings.put("officeHours", officeHours);
                                // The schedule is sent together with the device's current default
                                // time zone ID.
                                channelOwnerSettings.put("officeHoursTimezone", TimeZone.getDefault().getID());

                                // A changed schedule is always sent with the always-available
                                // flag, which is added even when it has not changed.
                                if (!channelOwnerSettings.has("officeHoursAlwaysAvailable")) {
                                    channelOwnerSettings.put("officeHoursAlwaysAvailable", alwaysAvailable);
                                }
                            }

                            if(allowCommentsSwitch.isChecked() != channel.commentsEnabled) {
                                channelOwnerSettings.put("commentsEnabled", allowCommentsSwitch.isChecked());
                            }

                            if(approveCommentsSwitch.isChecked() != channel.approveComments) {
                                channelOwnerSettings.put("approveComments", approveCommentsSwitch.isChecked());
                            }

                            if(searchableSwitch.isChecked() != channel.searchable) {
                                channelOwnerSettings.put("searchable", searchableSwitch.isChecked());
                            }

                            // Send the owner settings if any changes were made.
                            if (channelOwnerSettings.length() > 0) {
                                // The uri is added only after the length check, so it never makes
                                // an empty change set look non-empty.
                                channelOwnerSettings.put("uri", channel.uri);
                                List<JSONObject> idJsonObjects = new LinkedList<JSONObject>();
                                idJsonObjects.add(channelOwnerSettings);
                                channelService.send(AppRequestFactory.listChange(idJsonObjects, "channel"));
                            }
                        }

                        // Set includeActivitiesInUpdates if toggle has changed
                        if ((!includeActivitiesSwitch.isChecked() != channel.activitiesHidden)) {
                            // hideActivities takes the hidden flag, which is the inverse of the
                            // switch: switch on sends false.
                            final ChannelUpdate activitiesUpdate = AppRequestFactory.hideActivities(channel.uri, includeActivitiesSwitch.isChecked() ? false : true);
                            channelService.send(activitiesUpdate);
                        }
                    } catch (JSONException e) {
                        // A JSON error is logged, and run still returns true, so the task is not
                        // repeated.
                        AppLogger.logError(e);
                    }
                    return true;
                }
            });
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent initialData) {
        super.onActivityResult(requestCode, resultCode, initialData);

        // Request code 1 is the schedule screen opened by onViewSchedule. Result code 1 carries
        // its edited schedule and flag; any other result leaves both fields as they were.
        if (requestCode == 1) {
            if (resultCode == 1) {
                String officeHoursRaw = initialData.getStringExtra("officeHours");
                this.setAlwaysAvailable(initialData.getBooleanExtra("alwaysAvailable", false));

                try {
                    // If the returned string fails to parse, officeHours keeps its previous value,
                    // while alwaysAvailable has already been updated above.
                    officeHours = new JSONArray(officeHoursRaw);
                } catch (JSONException e) {
                    AppLogger.logError(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        settingsTask.start();
    }

    @Override
    public void onPause() {
        settingsTask.stop();
        super.onPause();
    }

    public void onAllowChatClicked(View view) {
        setChatScheduleVisible(((SwitchCompat) view).isChecked());
    }

    /**
     * Passes the working copies as extras, under the same keys that onActivityResult reads back
     * from the result.
     */
    public void onViewSchedule(View view) {
        Intent chatSchedule = new Intent(this, ChannelOfficeHoursSettingsActivity.class);
        chatSchedule.putExtra("officeHours", officeHours.toString());
        chatSchedule.putExtra("alwaysAvailable", alwaysAvailable);

        startActivityForResult(chatSchedule, 1);
    }

    @Override
    protected final void resetState() throws TaskException {
        // Stopping the task and clearing settingsLoaded makes the next start fill every switch
        // again from the channel.
        super.resetState();
        settingsTask.stop();
        settingsLoaded = false;
    }

    private void setChatScheduleVisible(final boolean visible) {
        chatScheduleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the flag and switches the chat-hours label between the always-available text and the
     * view-schedule text.
     */
    private void setAlwaysAvailable(boolean alwaysAvailable) {
        this.alwaysAvailable = alwaysAvailable;
        this.chatHoursText.setText(alwaysAvailable ? R.string.channel_chat_schedule_always_available : R.string.channel_chat_view_schedule);
    }
}
