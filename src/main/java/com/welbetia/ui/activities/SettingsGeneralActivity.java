/*
 * General settings screen where one onCheckedChanged and one onClick serve every switch and
 * button, telling them apart by tag and by view id. Switches backed by AppSettings start from
 * stored values. The listening and HQ picture switches start unchecked and take the model's values
 * from refreshTask while the screen is resumed. Changes go to AppSettings, to the main model or,
 * for mobile calls, to both AppSettings and BbmMediaCallService. The remove-game-permissions
 * button opens a confirmation whose positive button is RemoveGamePermissionsClickListener.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppSettings;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.util.UiUtils;
import com.rim.bbm.BbmMediaCallService;

/**
 * Activity where the user can edit general settings.
 */
public final class SettingsGeneralActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private AppSettings settings;
    private SettingCompoundButton listeningSwitch;
    private SettingCompoundButton hqPicturesSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);

        final Toolbar main_toolbar = findViewById(R.id.main_toolbar);
        this.setToolbarTitle(main_toolbar, this.getResources().getString(R.string.general));

        settings = Alaska.getSettings();

        // Starts unchecked; refreshTask later sets it from isReceiveMusicUpdatesEnabled.
        listeningSwitch = SettingCompoundButton.setup(this, R.id.view_show_what_others_are_listening_to,
                false, this);
        // The open-links switch is set up and made visible only where
        // UiUtils.supportsOpenLinksExternally() is true; otherwise it stays as the layout defines
        // it.
        if (UiUtils.supportsOpenLinksExternally()) {
            SettingCompoundButton.setup(this, R.id.view_open_links_externally, settings.isOpenLinksExternally(),
                    this).setVisibility(View.VISIBLE);
        }

        SettingCompoundButton.setup(this, R.id.save_camera_captures, settings.isSaveCameraCaptures(), this);

        // Starts false until refreshTask reads isHqPicturesAllowed from the model.
        hqPicturesSwitch = SettingCompoundButton.setup(this, R.id.view_allow_hq_pictures, false, this);

        // Taps reach this activity's onClick, which matches on the button's view id.
        findViewById(R.id.settings_remove_game_permissions_button).setOnClickListener(this);
        SettingCompoundButton.setup(this, R.id.view_security_question, settings.isSecurityQuestionEnabled(), this);

        SettingCompoundButton.setup(this, R.id.view_allow_mobile_calls, settings.isMobileCallsAllowed(), this);

        final View button = findViewById(R.id.settings_data_storage_usage);
        // Hidden from the start, though it still gets a listener that would open
        // DataStorageUsageActivity if it were shown.
        button.setVisibility(View.GONE);
        button.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // A switch without a tag is ignored.
        Object tag = buttonView.getTag();
        if (tag != null) {
            // The tag must be a decimal string of the switch's view id, and a non-numeric tag
            // throws NumberFormatException. An id matching no case falls to the empty default.
            switch (Integer.parseInt(tag.toString())) {
                case R.id.view_show_what_others_are_listening_to:
                    // The model global is stored as a Boolean object, not a primitive.
                    Alaska.getMainModel().setGlobal(
                            "receiveMusicUpdates",
                            isChecked ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case R.id.view_open_links_externally:
                    settings.setOpenLinksExternally(isChecked);
                    break;
                case R.id.save_camera_captures:
                    settings.setSaveCameraCaptures(isChecked);
                    break;
                case R.id.view_allow_hq_pictures:
                    Alaska.getMainModel().setHqPicturesAllowed(isChecked);
                    break;
                case R.id.view_security_question:
                    settings.setSecurityQuestionEnabled(isChecked);
                    break;
                case R.id.view_allow_mobile_calls:
                    settings.setMobileCallsAllowed(isChecked);
                    // The flag goes both to AppSettings and to the call service's setting 0; with
                    // no break after it, execution falls into the empty default, which does
                    // nothing.
                    BbmMediaCallService.getInstance().setSetting(0, isChecked);
                default:
            }

        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            // The dialog's negative button has no listener and just dismisses, so only the
            // positive button acts.
            case R.id.settings_remove_game_permissions_button:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog);
                builder.setTitle(R.string.settings_remove_game_permissions_dialog_title)
                        .setMessage(R.string.settings_remove_game_permissions_dialog_info)
                        .setNegativeButton(R.string.cancel_narrowbutton, null /* just dismiss */)
                        .setPositiveButton(R.string.remove, new RemoveGamePermissionsClickListener(this));
                builder.create().show();
                break;
            case R.id.settings_data_storage_usage:
                startActivity(new Intent(SettingsGeneralActivity.this, DataStorageUsageActivity.class));
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Copies the listening and HQ picture values from the model into their switches while the
     * activity is resumed.
     */
    private final BackgroundTask refreshTask = new BackgroundTask() {

        @Override
        protected void run() {

            if (listeningSwitch != null) {
                listeningSwitch.setChecked(Alaska.getMainModel().isReceiveMusicUpdatesEnabled());
            }

            if (hqPicturesSwitch != null) {
                hqPicturesSwitch.setChecked(Alaska.getMainModel().isHqPicturesAllowed());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Started on every resume and stopped before super.onPause, so the switches refresh only
        // while the screen is in front.
        refreshTask.start();
    }

    @Override
    public void onPause() {
        refreshTask.stop();
        super.onPause();
    }
}
