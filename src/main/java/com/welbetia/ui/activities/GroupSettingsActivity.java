/*
 * Shows a group's settings screen and sends the user's changes back through Alaska.getBbidModel()
 * as list-change commands of type "group". onCreate binds the two toggles and the admin controls
 * and wires the toolbar, but leaves their state unset. The groupRequest task fills them in from
 * the model's current Group when it runs. It caches that Group in a field, which the
 * chat-notification toggle then compares against. onResume starts groupRequest and the toolbar's
 * updater, and onPause stops both, so they run only while the screen is in the foreground.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsMainToolbar;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.calendar.ContactStore.GroupRequestBuilder;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.util.TriState;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group settings screen; the group URI it works on comes from GroupUriActivity as groupUri.
 */
public final class GroupSettingsActivity extends GroupUriActivity {
    private TextView adminEditText;
    private TextView adminPasswordText;
    private Button adminEditButton;
    private Button adminPasswordButton;
    private View adminPasswordDivider;
    private View adminSettingDivider;
    private GroupsMainToolbar toolbar;
    private SettingCompoundButton allowChatNotifications;
    private SettingCompoundButton allowMembersInvite;
    private TextView isAdminText;
    private TextView notAdminText;
    private TextView learnMoreText;
    /**
     * Last Group read by groupRequest; stays null until that task has run at least once.
     */
    private Group group;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_settings);
        this.allowChatNotifications = SettingCompoundButton.bind(this, R.id.allow_chat_notifications, false,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        // Compares against the cached group, so a checked value equal to the
                        // stored one sends nothing, including the value groupRequest writes back.
                        if (isChecked != GroupSettingsActivity.this.group.showInMessageApp) {

                            // Builds one command object, for example {"uri": groupUri,
                            // "showThisGroupsChatMessagesInTheMessageApp": true}, wrapped in a
                            // one-element list for requestListChange.
                            final JSONObject groupCommandArgs = new JSONObject();
                            final List<JSONObject> commands = new LinkedList<JSONObject>();
                            try {
                                commands.clear();
                                commands.add(groupCommandArgs.put("uri", GroupSettingsActivity.this.groupUri)
                                        .put("showThisGroupsChatMessagesInTheMessageApp", isChecked));
                                Alaska.getInstance();
                                Alaska.getBbidModel().send(
                                        GroupRequestBuilder.requestListChange(commands, "group"));
                            } catch (final JSONException e) {
                                // A JSON error is only logged: no command is sent and the toggle
                                // keeps its new checked state.
                                AppLogger.logError(e);
                            }
                        }
                    }
                });
        this.allowMembersInvite = SettingCompoundButton.bind(this, R.id.allow_members_invite, false,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        // Unlike the chat toggle, this reads a fresh Group from the model rather
                        // than the cached field before deciding whether anything changed.
                        if (isChecked != Alaska.getBbidModel().getGroup(GroupSettingsActivity.this.groupUri).allowNonAdminToInvite) {
                            try {
                                final JSONObject groupCommandArgs = new JSONObject();
                                final List<JSONObject> commands = new LinkedList<JSONObject>();
                                commands.clear();
                                // Same command shape as the chat toggle, but carrying the
                                // "allowNonAdminToInvite" key.
                                commands.add(groupCommandArgs.put("uri", GroupSettingsActivity.this.groupUri)
                                        .put("allowNonAdminToInvite", isChecked));
                                Alaska.getInstance();
                                Alaska.getBbidModel().send(
                                        GroupRequestBuilder.requestListChange(commands, "group"));
                            } catch (final JSONException e) {
                                AppLogger.logError(e);
                            }
                        }
                    }

                });

        this.isAdminText = (TextView) findViewById(R.id.group_settings_is_admin);
        this.learnMoreText = (TextView) findViewById(R.id.group_settings_learnmore);
        this.notAdminText = (TextView) findViewById(R.id.group_settings_not_admin);
        this.adminEditText = (TextView) findViewById(R.id.admin_edit_text);
        this.adminPasswordText = (TextView) findViewById(R.id.admin_password_text);
        this.adminEditButton = (Button) findViewById(R.id.admin_edit_button);
        this.adminPasswordButton = (Button) findViewById(R.id.admin_password_button);
        this.adminPasswordDivider = findViewById(R.id.admin_password_setting_divider);
        this.adminSettingDivider = findViewById(R.id.admin_setting_divider);

        // The toolbar needs the group URI in setup, and its groupUpdater is started and stopped
        // with this activity's lifecycle.
        this.toolbar = (GroupsMainToolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(this.toolbar, getResources().getString(R.string.group_settings_title));
        this.toolbar.setup(this.groupUri);

        this.learnMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppLogger.logGestureEvent("learnMoreLink Clicked", GroupSettingsActivity.class);
                // Builds an information dialog; its message is the intro text, a blank line, then
                // one "- item" line per array entry, e.g. entries "A" and "B" give "intro\n\n-
                // A\n- B\n".
                final AlertDialog.Builder adminControlDialog = new AlertDialog.Builder(GroupSettingsActivity.this, R.style.BBMAppTheme_dialog)
                        .setTitle(GroupSettingsActivity.this.getResources().getString(R.string.group_admin_about));
                final StringBuilder message = new StringBuilder();
                message.append(GroupSettingsActivity.this.getResources().getString(R.string.group_admin_text));
                message.append("\n\n");
                for (final String bullet : GroupSettingsActivity.this.getResources().getStringArray(R.array.group_admin_actions_list)) {
                    message.append("- ").append(bullet).append("\n");
                }
                adminControlDialog.setIcon(R.drawable.ic_admin_key);
                adminControlDialog.setMessage(message.toString())
                        .setPositiveButton(GroupSettingsActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        this.adminEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppLogger.logGestureEvent("editButton Clicked", GroupSettingsActivity.class);
                // Opens the admin editor for the same group, passing the URI under the "groupUri"
                // extra key.
                final Intent intent = new Intent(GroupSettingsActivity.this, GroupAdminEditActivity.class);
                intent.putExtra("groupUri", GroupSettingsActivity.this.groupUri);
                GroupSettingsActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Refreshes the whole screen from the model each time the task runs. It does nothing unless
     * the group exists (TriState.YES). It switches the layout between the non-admin and admin
     * variants, and it replaces the password button's click target to match the user's role.
     */
    final BackgroundTask groupRequest = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            GroupSettingsActivity.this.group = Alaska.getBbidModel().getGroup(GroupSettingsActivity.this.groupUri);
            // For a group whose existence is NO or unknown, every view keeps whatever state it had
            // before.
            if (GroupSettingsActivity.this.group.exists == TriState.YES) {
                if (GroupSettingsActivity.this.allowChatNotifications != null) {
                    GroupSettingsActivity.this.allowChatNotifications.setChecked(GroupSettingsActivity.this.group.showInMessageApp);
                }
                final Group group = Alaska.getBbidModel().getGroup(GroupSettingsActivity.this.groupUri);
                // Non-admin: hides the dividers, the edit controls and the invite toggle. It shows
                // the password entry only when the group has an admin password.
                if (!group.isAdmin) {
                    GroupSettingsActivity.this.adminPasswordDivider.setVisibility(View.GONE);
                    GroupSettingsActivity.this.adminSettingDivider.setVisibility(View.GONE);
                    GroupSettingsActivity.this.isAdminText.setText(R.string.group_settings_not_admin_blurb);
                    GroupSettingsActivity.this.notAdminText.setVisibility(View.VISIBLE);
                    if (group.hasAdminPassword) {
                        GroupSettingsActivity.this.notAdminText.setText(R.string.group_settings_not_admin_blurb3);
                        GroupSettingsActivity.this.adminPasswordButton.setVisibility(View.VISIBLE);
                        GroupSettingsActivity.this.adminPasswordText.setVisibility(View.VISIBLE);
                        // With a password set, a non-admin can enter it on
                        // GroupAdminValidatePasswordActivity.
                        GroupSettingsActivity.this.adminPasswordButton.setText(R.string.group_settings_password_enter);
                        GroupSettingsActivity.this.adminPasswordButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                AppLogger.logGestureEvent("createButton Clicked", GroupSettingsActivity.class);
                                final Intent intent = new Intent(GroupSettingsActivity.this, GroupAdminValidatePasswordActivity.class);
                                intent.putExtra("groupUri", GroupSettingsActivity.this.groupUri);
                                GroupSettingsActivity.this.startActivity(intent);
                            }
                        });
                    } else {
                        // Without a password there is no way to become admin from here, so the
                        // password controls are hidden.
                        GroupSettingsActivity.this.notAdminText.setText(R.string.group_settings_not_admin_blurb2);
                        GroupSettingsActivity.this.adminPasswordButton.setVisibility(View.GONE);
                        GroupSettingsActivity.this.adminPasswordText.setVisibility(View.GONE);
                    }
                    GroupSettingsActivity.this.adminEditButton.setVisibility(View.GONE);
                    GroupSettingsActivity.this.adminEditText.setVisibility(View.GONE);
                    GroupSettingsActivity.this.allowMembersInvite.setVisibility(View.GONE);
                } else {
                    // Admin: shows every admin control and hides the non-admin explanation.
                    GroupSettingsActivity.this.adminPasswordDivider.setVisibility(View.VISIBLE);
                    GroupSettingsActivity.this.adminSettingDivider.setVisibility(View.VISIBLE);
                    GroupSettingsActivity.this.isAdminText.setText(R.string.group_settings_is_admin_blurb);
                    GroupSettingsActivity.this.notAdminText.setVisibility(View.GONE);
                    GroupSettingsActivity.this.adminEditButton.setVisibility(View.VISIBLE);
                    GroupSettingsActivity.this.adminPasswordButton.setVisibility(View.VISIBLE);
                    GroupSettingsActivity.this.adminEditText.setVisibility(View.VISIBLE);
                    GroupSettingsActivity.this.adminPasswordText.setVisibility(View.VISIBLE);
                    GroupSettingsActivity.this.allowMembersInvite.setVisibility(View.VISIBLE);
                    int num = 0;
                    // Counts the admins among the current members; e.g. members flagged admin, not
                    // admin and admin give num 2 in the formatted text. The raw cast assumes get()
                    // returns GroupMemberInfo items.
                    for (final GroupMemberInfo info : (List<GroupMemberInfo>) (List) Alaska.getBbidModel().getGroupMembers(GroupSettingsActivity.this.groupUri).get()) {
                        if (info.isAdmin) {
                            num++;
                        }
                    }
                    GroupSettingsActivity.this.adminEditText.setText(GroupSettingsActivity.this.getResources().getString(
                            R.string.group_settings_administrators_num, num));
                    // Only relabels the button when a password exists; otherwise it keeps its
                    // existing label.
                    if (group.hasAdminPassword) {
                        GroupSettingsActivity.this.adminPasswordButton.setText(R.string.groups_settings_edit);
                    }
                    GroupSettingsActivity.this.allowMembersInvite.setVisibility(View.VISIBLE);
                    final Group updatedGroup = Alaska.getBbidModel().getGroup(GroupSettingsActivity.this.groupUri);
                    final boolean allInvite = updatedGroup.allowNonAdminToInvite;
                    // Sets the invite toggle from a fresh read; its listener sees an unchanged
                    // value and sends nothing.
                    GroupSettingsActivity.this.allowMembersInvite.setChecked(allInvite);
                    GroupSettingsActivity.this.adminPasswordButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            AppLogger.logGestureEvent("createButton Clicked", GroupSettingsActivity.class);
                            // Admins go to GroupAdminPasswordActivity, unlike non-admins, who go
                            // to the validation screen.
                            final Intent intent = new Intent(GroupSettingsActivity.this, GroupAdminPasswordActivity.class);
                            intent.putExtra("groupUri", GroupSettingsActivity.this.groupUri);
                            GroupSettingsActivity.this.startActivity(intent);
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume, so returning from the admin or password screens refreshes the
        // view.
        this.groupRequest.start();
        this.toolbar.groupUpdater.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped here so neither task keeps running while the screen is paused.
        this.groupRequest.stop();
        this.toolbar.groupUpdater.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the toolbar once and drops the reference.
        if (this.toolbar != null) {
            this.toolbar.release();
            this.toolbar = null;
        }
    }
}
