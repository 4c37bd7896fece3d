/*
 * Contact settings screen with two switches whose "on" state depends on Android contact
 * permissions. The upload switch exists only when PassphraseUtil reports passphrase off; it starts
 * from the icerberg_upload_allowed preference and sets the upload flag through
 * setPykUploadAllowed. The device sync switch starts on only when sync is enabled and
 * WRITE_CONTACTS is held, and it stores its value through ContactsUtil. Turning either switch on
 * without the permission requests it with code 15 or 26 and forces the switch and flag off.
 * onRequestPermissionsResult then turns them on once the grant arrives.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.contacts.ContactsUtil;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;

/**
 * This is the activity where contact settings are displayed.
 */
public final class SettingsContactsActivity extends BaseActivity {

    /**
     * Stays null when a passphrase is enabled, since only that branch of onCreate creates it;
     * every use checks for null.
     */
    private SettingCompoundButton contactUploadSwitch;
    private SettingCompoundButton deviceSyncSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_contacts);
        getComponent3().inject(this);

        final Toolbar main_toolbar = findViewById(R.id.main_toolbar);
        this.setToolbarTitle(main_toolbar, this.getResources().getString(R.string.contacts));

        // Runs on every creation, so a permission revoked outside the app switches uploading off
        // before the switch is built.
        if (!PermissionUtils.hasPermission(this, "android.permission.READ_CONTACTS")) {
            Alaska.getInstance().setPykUploadAllowed(false);
        }

        if (!PassphraseUtil.isEnabled()) {
            contactUploadSwitch = SettingCompoundButton.setup(this, R.id.view_allow_contact_upload,
                    Alaska.getPreferences().getBoolean("icerberg_upload_allowed", false),
                    new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            AppLogger.logGestureEvent(
                                    "allow contact upload onCheckedChanged", SettingsContactsActivity.class);

                            // When checkOrRequestPermission returns false, the switch is unchecked
                            // and false is stored below; the final answer comes later in
                            // onRequestPermissionsResult with request code 15.
                            if (isChecked && !PermissionUtils.checkOrRequestPermission(
                                    SettingsContactsActivity.this,
                                    "android.permission.READ_CONTACTS",
                                    15,
                                    R.string.rationale_read_contacts)) {
                                if (contactUploadSwitch != null) {
                                    contactUploadSwitch.setChecked(false);
                                }
                                // if we don't have the permission, we shouldn't set the flag to true
                                isChecked = false;
                            }

                            // Reached for both off and on: checking with the permission already
                            // held stores true, and unchecking stores false.
                            Alaska.getInstance().setPykUploadAllowed(isChecked);
                        }
                    });
            if(contactUploadSwitch!=null) {
                contactUploadSwitch.setVisibility(View.VISIBLE);
            }
        }

        // Shows on only when both conditions hold; sync enabled but WRITE_CONTACTS revoked gives
        // an unchecked switch.
        deviceSyncSwitch = SettingCompoundButton.setup(this, R.id.view_allow_device_contacts_sync,
                ContactsUtil.isDeviceContactsSyncEnabled(this) && PermissionUtils.hasPermission(this, "android.permission.WRITE_CONTACTS"),
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logGestureEvent("DeviceContactsSync changed " + isChecked, SettingsContactsActivity.class);

                        // Same flow as the upload switch, with request code 26 matched in
                        // onRequestPermissionsResult; the rationale string is the read-contacts
                        // one here too.
                        if (isChecked && !PermissionUtils.checkOrRequestPermission(
                                SettingsContactsActivity.this,
                                "android.permission.WRITE_CONTACTS",
                                26,
                                R.string.rationale_read_contacts)) {
                            // if we don't have the permission, we shouldn't set the flag to true
                            isChecked = false;
                            deviceSyncSwitch.setChecked(isChecked);
                        }

                        // Writes false both on an explicit uncheck and when the permission is not
                        // yet held.
                        ContactsUtil.setDeviceContactsSyncEnabled(SettingsContactsActivity.this, isChecked);
                    }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebug("SettingsActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions,grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android passes empty arrays when the permission request is interrupted; nothing is
        // changed then, and the switches stay as the listeners left them.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        // 15 is the code used by the upload switch's READ_CONTACTS request.
        if (requestCode == 15) {

            if (PermissionUtils.allGranted(grantResults)) {
                // Permission is granted
                if (contactUploadSwitch != null) {
                    // Checking the switch here finishes the toggle the user started before the
                    // permission prompt.
                    contactUploadSwitch.setChecked(true);
                }
                Alaska.getInstance().setPykUploadAllowed(true);
            }
            else {
                // On denial the switch and flag stay off, as the listener left them.
                PermissionUtils.showDeniedDialog(this, "android.permission.READ_CONTACTS", R.string.rationale_read_contacts_denied);
            }

        }
        else if (requestCode == 26) {

            // Request code 26 comes from the sync switch's WRITE_CONTACTS request; on grant, both
            // the switch and the stored value turn on.
            if (PermissionUtils.allGranted(grantResults)) {

                // Permission is granted
                deviceSyncSwitch.setChecked(true);
                ContactsUtil.setDeviceContactsSyncEnabled(this, true);
            }
            else {
                PermissionUtils.showDeniedDialog(
                        this,
                        "android.permission.WRITE_CONTACTS",
                        R.string.rationale_read_contacts_denied);
            }
        }
    }

    /**
     * Opens BlockedContactsActivity; the View argument is not read.
     */
    public void onEditBlockedContactsClicked(@SuppressWarnings("unused") View v) {
        Intent intent = new Intent(this, BlockedContactsActivity.class);
        startActivity(intent);
    }
}
