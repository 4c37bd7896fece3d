/*
 * Chat settings screen that turns taps and switch changes into model requests and preference
 * writes, while a background refresh pushes model state back into the views. The backup button
 * sends BackupChatHistoryRequest and marks a backup pending. The clear button opens a confirmation
 * whose delete button is DeleteChatHistoryClickListener, and the font entry opens
 * ChatFontSettingsActivity. Two keyboard switches write straight to the default SharedPreferences.
 * The chat history switch and refreshTask share the updatingChatHistorySwitch flag, so
 * model-driven updates do not re-run the user-facing confirmation logic.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.ChannelConstants;
import com.welbetia.ui.views.SettingCompoundButton;

/**
 * Settings Activity for Chats
 */
public final class SettingsChatsActivity extends BaseActivity {

    /**
     * Null when the layout lacks the backup button; refreshTask checks for that before changing
     * its visibility.
     */
    private View backupButton;
    /**
     * Default shared preferences, set in onCreate before the keyboard switches read their initial
     * values from it.
     */
    private SharedPreferences prefs;
    private SettingCompoundButton chatHistorySwitch;
    /**
     * True while the refresh task sets the chat history switch from the model.
     */
    private boolean updatingChatHistorySwitch;
    /**
     * Set by the backup button and read by refreshTask, which then keeps the backup button hidden.
     * Nothing in this class sets it back to false, so the button stays hidden for the rest of this
     * activity's life.
     */
    boolean backupPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_chats);
        getComponent3().inject(this);

        final Toolbar main_toolbar = findViewById(R.id.main_toolbar);
        this.setToolbarTitle(main_toolbar, this.getResources().getString(R.string.chats));

        // Must be assigned before the SettingCompoundButton.setup calls below, which read their
        // initial checked states from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());


        backupButton = findViewById(R.id.settings_backup_chat_history_now_button);
        if (backupButton != null) {

            backupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    Alaska.getMainModel().send(new ChannelConstants.ChannelKind.BackupChatHistoryRequest());
                    // The button is not hidden here; it disappears the next time refreshTask runs
                    // and sees the flag.
                    backupPending = true;
                }
            });
        }

        View button = findViewById(R.id.settings_clear_chat_history_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the confirmation's positive button deletes; the negative button has a
                    // null listener and just closes the dialog.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsChatsActivity.this, R.style.BBMAppTheme_dialog);
                    builder.setTitle(R.string.settings_activity_deleting_chat_history_title)
                            .setMessage(R.string.settings_activity_deleting_chat_history_info)
                            .setNegativeButton(R.string.cancel_narrowbutton, null)
                            .setPositiveButton(R.string.delete, new DeleteChatHistoryClickListener(SettingsChatsActivity.this));
                    builder.create().show();
                }
            });
        }

        button = findViewById(R.id.settings_chatfontsize);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsChatsActivity.this, ChatFontSettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Starts unchecked when the key has never been written (default false), and each change is
        // saved asynchronously with apply().
        SettingCompoundButton.setup(this, R.id.view_hide_keyboard_on_enter_converstation,
                prefs.getBoolean("keyboard_always_show_on_enter_conversation", false),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logGestureEvent("hide Keyboard On Enter Conversation onCheckedChanged", SettingsChatsActivity.class);
                        // The key literal is never empty, so the write depends only on prefs,
                        // which onCreate sets before this listener can fire.
                        if ((prefs != null) && (!TextUtils.isEmpty("keyboard_always_show_on_enter_conversation"))) {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("keyboard_always_show_on_enter_conversation", isChecked);
                            prefsEditor.apply();
                        }
                    }
                });

        // Unlike the key above, this one defaults to true, so the switch starts checked when the
        // key has never been written.
        SettingCompoundButton.setup(this, R.id.view_enter_button_as_new_line,
                prefs.getBoolean("keyboard_enter_as_new_line", true),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logGestureEvent("keyboard enter as new line onCheckedChange", SettingsChatsActivity.class);
                        if ((prefs != null) && (!TextUtils.isEmpty("keyboard_enter_as_new_line"))) {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("keyboard_enter_as_new_line", isChecked);
                            prefsEditor.apply();
                        }
                    }
                });

        // Turning chat history on asks for confirmation first; turning it off applies at once
        chatHistorySwitch = SettingCompoundButton.setup(this, R.id.view_chat_history, false, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // refreshTask sets this flag while it copies the model value into the switch, and
                // returning here keeps that copy from opening the dialog or writing the model
                // again. The switch itself starts unchecked and gets its real state from the first
                // refresh.
                if (updatingChatHistorySwitch) {
                    return;
                }
                // Checking only opens a warning; the model is changed by the dialog's Continue
                // button, not by the switch itself.
                if (isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsChatsActivity.this, R.style.BBMAppTheme_dialog);
                    builder.setTitle(R.string.settings_activity_save_chat_history)
                            .setMessage(R.string.settings_activity_chat_history_warning)
                            .setNegativeButton(R.string.cancel_narrowbutton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppLogger.logGestureEvent("mKeepChatHistory Dialog LeftButton Clicked", SettingsChatsActivity.class);
                                    // Puts the switch back to off so it matches the model, which
                                    // Cancel never set to true.
                                    chatHistorySwitch.setChecked(false);
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppLogger.logGestureEvent("mKeepChatHistory Dialog RightButton Clicked", SettingsChatsActivity.class);
                                    // The switch is already checked from the user's tap, so only
                                    // the model needs updating.
                                    Alaska.getMainModel().setKeepChatHistory(true);
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();

                }
                else {
                    // Turning history off needs no confirmation and goes straight to the model.
                    Alaska.getMainModel().setKeepChatHistory(false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Keeps the chat history switch and the backup button in sync with the model.
     */
    private final BackgroundTask refreshTask = new BackgroundTask() {

        @Override
        protected void run() {
            // Read once for the backups check below; the switch branch reads the model again.
            final boolean canKeepHistory = Alaska.getMainModel().isKeepChatHistoryEnabled();

            if (chatHistorySwitch != null) {

                final boolean isChecked = Alaska.getMainModel().isKeepChatHistoryEnabled();
                // The flag is raised only around setChecked so the switch listener returns early
                // for this programmatic change; otherwise a model value of true would pop the
                // save-history warning.
                updatingChatHistorySwitch = true;
                chatHistorySwitch.setChecked(isChecked);
                updatingChatHistorySwitch = false;
            }
            // Backups count only when history is kept: with history off and two backups,
            // hasBackups is false, and the && skips the backups lookup entirely.
            final boolean hasBackups = canKeepHistory && (Alaska.getMainModel().getChatHistoryBackups().get().size() > 0);
            if (backupButton != null) {
                // A pending backup wins: pending gives GONE, otherwise the button is VISIBLE only
                // when hasBackups is true.
                backupButton.setVisibility(backupPending ? View.GONE : hasBackups ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing runs only between onResume and onPause, so views are updated only while the
        // screen is in front.
        refreshTask.start();
    }

    @Override
    public void onPause() {
        // Stopped before super.onPause so no refresh touches the views once the activity starts
        // pausing.
        refreshTask.stop();
        super.onPause();
    }


}
