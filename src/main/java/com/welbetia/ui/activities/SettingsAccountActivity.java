/*
 * Shows the account screen: an account ID row, an optional secondary ID row and two toggles kept
 * in the app settings. Tapping either ID row deals with the RECEIVE_SMS permission and the SMS
 * listener, then openIdEditScreen launches EditActivity under request code 1. onActivityResult
 * then finishes this screen, sends the error to BbidErrorActivity under request code 2 (which can
 * lead back to the edit screen), or marks the account as deleted. accountDeleted links
 * onActivityResult to onResume: while it is set, onResume shows a blocking dialog instead of
 * starting the two BackgroundTasks that onPause stops.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;

import com.zennonix.ap.PlatformIds;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.sms.SmsListener;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.ui.views.SettingView;
import com.welbetia.util.AdSetting;
import com.welbetia.util.BbidUserPropertiesFetcher;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.garrobex.ids.EditActivity;

/**
 * An activity for the account settings
 */
public final class SettingsAccountActivity extends BaseActivity {
    /**
     * BlackBerry ID setting view
     */
    private SettingView bbidSettingView;

    /**
     * Secondary ID setting view
     */
    private SettingView secondaryIdSettingView;

    /**
     * Show location from the phone compound button
     */
    private SettingCompoundButton showLocationButton;

    /**
     * Now playing compound button
     */
    private SettingCompoundButton nowPlayingButton;

    /**
     * Flag used to indicate that the account has been deleted.
     * Used by onResume to show a dialog prompting user to login again
     */
    private boolean accountDeleted;

    /**
     * Used to update fields that may change asynchronously, such as the BlackBerry ID
     * and the secondary ID.
     */
    private final BackgroundTask attributeUpdater = new BackgroundTask((byte) 0) {

        // Puts the trimmed user name into the account ID row and decides how the secondary ID row
        // looks. It is started in onResume and stopped in onPause.
        @Override
        protected void run() {
            String pin = Alaska.getBbidInfo().userName;
            // Trimming means a name made only of spaces counts as empty, so the row keeps its
            // existing summary.
            pin = pin.trim();
            if (!TextUtils.isEmpty(pin)) {
                bbidSettingView.setSummary(pin);
            }

            AdSetting adSetting = Alaska.getMainModel().getGlobal("adUISettings");
            // Until the global adUISettings reaches TriState.YES, only a debug line is logged. The
            // secondary ID row then keeps whatever state the layout or an earlier run gave it.
            if (adSetting.state != TriState.YES) {
                AppLogger.logDebug("SettingsAccountActivity: Waiting for adUISettings");
            } else {
                // A missing enablePhoneAttributeField key reads as false, which leads to the GONE
                // branch below.
                boolean enablePhoneAttributeField = adSetting.getJson().optBoolean("enablePhoneAttributeField", false);
                AppLogger.logDebug("SettingsAccountActivity: enablePhoneAttributeField="
                        + enablePhoneAttributeField);

                // The secondary ID is only offered for email IDs
                boolean supportSecondaryId = enablePhoneAttributeField && android.util.Patterns.EMAIL_ADDRESS.matcher(pin)
                        .matches();

                // There are three outcomes. If the row is supported and the properties are
                // fetched, it is active with a summary. If it is supported but not yet fetched, it
                // is visible but inactive, with a blank hidden summary. If it is not supported
                // (the flag is off, or the user name fails the email pattern, such as a plain
                // number), it is GONE.
                if (supportSecondaryId && Alaska.getSettings().bbidUserPropertiesFetcher.isDataFetched()) {
                    secondaryIdSettingView.setVisibility(View.VISIBLE);
                    secondaryIdSettingView.setActive(true);
                    secondaryIdSettingView.setSummaryVisibility(View.VISIBLE);

                    BbidUserPropertiesFetcher fetcher = Alaska.getSettings().bbidUserPropertiesFetcher;
                    String phoneNumber;
                    if (fetcher.isDataFetched()) {
                        phoneNumber = fetcher.secondaryId;
                    } else {
                        AppLogger.logWarning("BbidUserPropertiesFetcher: getBBidSecondaryId when data is not fetched");
                        phoneNumber = "";
                    }
                    // A stored secondary ID becomes the summary and clears the highlight. An empty
                    // one is replaced by the secondary_title_phone_info text, and the row is
                    // highlighted instead.
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        secondaryIdSettingView.setSummary(phoneNumber);
                        secondaryIdSettingView.setActive(true);
                        secondaryIdSettingView.setHighlighted(false);
                    } else {
                        secondaryIdSettingView.setSummary(Alaska.getInstance().getResources()
                                .getString(R.string.secondary_title_phone_info));
                        secondaryIdSettingView.setHighlighted(true);
                    }
                } else if (supportSecondaryId && !Alaska.getSettings().bbidUserPropertiesFetcher.isDataFetched()) {
                    secondaryIdSettingView.setVisibility(View.VISIBLE);
                    secondaryIdSettingView.setActive(false);
                    secondaryIdSettingView.setHighlighted(false);
                    secondaryIdSettingView.setSummary("");
                    secondaryIdSettingView.setSummaryVisibility(View.INVISIBLE);
                } else {
                    secondaryIdSettingView.setVisibility(View.GONE);
                }

            }
        }
    };

    /**
     * Used to update preferences that may change from other UI screens. Specifically we need to update the check state
     * of the compound buttons when user navigates away from this screen and changes the value in another screen and
     * comes back to this screen.
     *
     * Note that you don't need to use this pattern if the corresponding data can only be changed in the settings screen
     * too.
     */
    private final BackgroundTask preferenceUpdater = new BackgroundTask((byte) 0) {

        // Copies the stored toggle values onto the buttons, so a change made on another screen
        // appears here once this screen resumes.
        @Override
        protected void run() {
            // in case, the value is changed in another screen.
            if (null != showLocationButton) {
                showLocationButton.setChecked(Alaska.getSettings().isShowLocationEnabled());
            }

            if (null != nowPlayingButton) {
                nowPlayingButton.setChecked(Alaska.getSettings().isNowPlayingMessageEnabled());
            }
        }
    };

    /**
     * Permission callback
     */
    private final PermissionUtils.PermissionCallback2 permissionCallback2 = new PermissionUtils.PermissionCallback2() {
        @Override
        public void onProceed() {
            // EditActivity is started only when UiUtils reports the UI as available.
            if (UiUtils.isUiAvailable()) {
                openIdEditScreen();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first because every findViewById below reads from it.
        setContentView(R.layout.activity_settings_account);
        getComponent3().inject(this);
        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar),
                getResources().getString( R.string.account));

        bbidSettingView = (SettingView) findViewById(R.id.setting_bbid);
        bbidSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This path must stay in step with the secondary ID click handler below. Both open
                // the edit screen through openIdEditScreen and use request code 39, which
                // onRequestPermissionsResult matches.
                if ( PermissionUtils.hasPermission(SettingsAccountActivity.this, Manifest.permission.RECEIVE_SMS) ) {
                    // With the permission already held, the SMS listener is registered before
                    // EditActivity is launched.
                    SmsListener.register(SettingsAccountActivity.this);
                    openIdEditScreen();
                } else if ( PermissionUtils.checkOrRequestPermission(SettingsAccountActivity.this, Manifest.permission.RECEIVE_SMS,
                        39, R.string.rationale_sms_recieve, permissionCallback2) ) {
                    // This branch only registers the listener and does not open the edit screen.
                    // openIdEditScreen is reached afterwards through onRequestPermissionsResult or
                    // permissionCallback2.onProceed.
                    AppLogger.logWarning("LoginWrapper does not have SMS permission: " + Manifest.permission.RECEIVE_SMS);
                    SmsListener.register(SettingsAccountActivity.this);
                }
            }
        });
        // The account ID row stays active; attributeUpdater only changes its summary.
        bbidSettingView.setActive(true);

        secondaryIdSettingView = (SettingView) findViewById(R.id.setting_bbSecondaryId);
        secondaryIdSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission and listener flow as the account ID row above.
                if ( PermissionUtils.hasPermission(SettingsAccountActivity.this, Manifest.permission.RECEIVE_SMS) ) {
                    SmsListener.register(SettingsAccountActivity.this);
                    openIdEditScreen();
                } else if ( PermissionUtils.checkOrRequestPermission(SettingsAccountActivity.this, Manifest.permission.RECEIVE_SMS,
                        39, R.string.rationale_sms_recieve, permissionCallback2) ) {
                    AppLogger.logWarning("LoginWrapper does not have SMS permission: " + Manifest.permission.RECEIVE_SMS);
                    SmsListener.register(SettingsAccountActivity.this);
                }
            }
        });
        secondaryIdSettingView.setActive(true);

        showLocationButton = SettingCompoundButton.create(this, R.id.view_show_location, false,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logGestureEvent("showLocation onCheckedChanged", SettingsAccountActivity.class);
                        // Each toggle writes straight to the settings store, and preferenceUpdater
                        // reads it back through isShowLocationEnabled on resume.
                        Alaska.getSettings().setShowLocationEnabled(isChecked);
                    }
                });

        nowPlayingButton = SettingCompoundButton.create(this, R.id.view_swilt, false,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logGestureEvent("SWILT onCheckedChanged", SettingsAccountActivity.class);
                        // The value is written under the nowPlayingMessageEnabled key, while
                        // preferenceUpdater reads it back through isNowPlayingMessageEnabled.
                        Alaska.getSettings().setPreference("nowPlayingMessageEnabled", isChecked);
                    }
                });
        Intent i = getIntent();
        // When this screen is started with an IDS_ACTIVTY_RESULT extra, any value other than 0
        // shows the generic error toast. A value stored as a non-int type reads as 49999 and also
        // shows the toast. refreshProperties runs in either case.
        if(i != null && i.hasExtra("IDS_ACTIVTY_RESULT")) {
            int result = i.getIntExtra("IDS_ACTIVTY_RESULT", 49999);
            if(result != 0) {
                UiUtils.showToast(this, getString(R.string.settings_activity_blackberry_id_generic_error));
            } 
            PlatformIds.refreshProperties();
        }

       
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// if account was deleted, prompt user to log in again
		if (accountDeleted) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.BBMAppTheme_dialog)
				.setTitle(getResources().getString(
								R.string.app_name))
				.setMessage(
						getResources().getString(
								R.string.account_deleted));
			// Because the dialog is not cancelable, back cannot dismiss it, so OK is the only way
			// to close it.
			builder.setCancelable(false)
					.setPositiveButton(R.string.button_ok, 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (dialog != null) {
													dialog.dismiss();
													// The deleted state is saved in settings before the
													// app moves to StartupActivity.
													Alaska.getInstance().getSettings().setAccountDeleted(true);
													Intent startupActivity = new Intent(
															Alaska.getInstance()
																	.getApplicationContext(),
															StartupActivity.class);
													// The intent is started from the application
													// context, which needs FLAG_ACTIVITY_NEW_TASK.
													// CLEAR_TOP with SINGLE_TOP reuses an existing
													// StartupActivity and drops the activities above it.
													startupActivity
															.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
																			| Intent.FLAG_ACTIVITY_SINGLE_TOP
																			| Intent.FLAG_ACTIVITY_NEW_TASK);

													Alaska.getInstance()
															.startActivity(
																	startupActivity);
													// finishAffinity closes this activity and those
													// below it in the task that share its affinity, so
													// back does not return to these settings screens.
													android.support.v4.app.ActivityCompat.finishAffinity(SettingsAccountActivity.this);
												}
											}
										}).show();
		} else {
			// The updaters run only while no deletion is pending, and each start here is matched
			// by a stop in onPause.
			preferenceUpdater.start();
			attributeUpdater.start();
		}
	}

	@Override
	public void onPause() {
		// Both tasks are stopped here, matching the starts in onResume.
		preferenceUpdater.stop();
		attributeUpdater.stop();
		super.onPause();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener may have been registered by either ID row or by a granted permission
        // result. The isRegistered check skips unregistering when none was registered.
        if (SmsListener.isRegistered()) {
            SmsListener.unregister(this);
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppLogger.logDebug("SettingsAccountActivity.onRequestPermissionsResult: requestCode=" + requestCode + " "
				+ PermissionUtils.describe(permissions, grantResults));
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Android passes empty result arrays when a permission request is cancelled, so that case
		// does nothing.
		if (permissions.length == 0 && grantResults.length == 0) {
			AppLogger.logWarning("empty permissions and/or grantResults");
			return;
		}

		switch (requestCode) {
			case 39:
				// The SMS listener is registered only when every permission was granted, but the
				// edit screen opens either way. A denial therefore still lets the user edit the
				// ID, just without the listener.
				if ( PermissionUtils.allGranted(grantResults) ) {
					SmsListener.register(this);
				}
				openIdEditScreen();
				break;
			}
	}

	/**
	 * The ID screen reported the account as deleted (50156): no verification text will come, so
	 * the SMS listener stops; onResume then asks the user to sign in again.
	 */
	private void handleAccountDeleted() {
		AppLogger.logInfo("SettingsActivity: account deleted");
		if (SmsListener.isRegistered()) {
			SmsListener.unregister(this);
		}
	}

	private void openIdEditScreen() {
		// Without a connection only a dialog is shown, so no request code 1 result ever reaches
		// onActivityResult.
		if (!NetworkUtils.isConnected(this)) {
			NetworkUtils.showNetworkUnavailableDialog(this);
		} else {
			Intent intent = new Intent(this, EditActivity.class);
			
			// Replace image
			intent.putExtra("IDS_ACTIVITY_BBM_IMG" ,	
					R.drawable.logo_bbm);		

			// Replace background color
			intent.putExtra("IDS_ACTIVITY_BBM_BG",	
					getResources().getColor(R.color.setup2_background_white));
			
			// Customize dismiss buttons
			intent.putExtra("IDS_ACTIVITY_INTENT_CALLER", "IDS_ACTIVITY_CALLER_BBM_UI");
			// Request code 1 is the value onActivityResult handles as the edit screen's reply.
			startActivityForResult(intent, 1);	
		}
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // The cached ID properties are reset on every return from EditActivity, before the
                // result is inspected.
                Alaska.getInstance().resetBbidUserProperties();

                // These defaults apply when data is null or an extra is absent; in that case
                // BbidErrorActivity receives 49999 and an empty string.
                int errorCode = 49999;
                String info = "";
                if (data != null) {
                    if (data.hasExtra("IDS_ACTIVTY_RESULT")) {
                        errorCode = data.getIntExtra("IDS_ACTIVTY_RESULT", 49999);
                        AppLogger.logDebug("BBM received error code: " + errorCode);
                    }

                    if (data.hasExtra("IDS_ACTIVTY_INFO")) {
                        info  = data.getStringExtra("IDS_ACTIVTY_INFO");
                        AppLogger.logDebug("BBM received error info: " + info);
                    }
                }
                // The checks run in order. resultCode 0 or 2 drops the SMS listener and finishes
                // this screen. -1 forwards the error code and info to BbidErrorActivity. Only if
                // neither matches is errorCode compared with 50156. For example, resultCode 5 with
                // errorCode 50156 marks the account deleted, while -1 with 50156 goes to
                // BbidErrorActivity instead.
                if (resultCode == 0 || resultCode == 2 ) {
                    AppLogger.logInfo("SettingsActivity: EditActivity closed with result IdsResult.IDS_SUCCESS or EditActivity.INTENT_RESULT_OK");
                    if (SmsListener.isRegistered()) {
                        SmsListener.unregister(this);
                    }
                    finish();
                } else if (resultCode == -1) {
                    AppLogger.logInfo("SettingsActivity: EditActivity closed with result IdsResult.IDS_FAILURE");

                    Intent intent = new Intent(SettingsAccountActivity.this, BbidErrorActivity.class);
                    intent.putExtra("IDS_ACTIVTY_RESULT", errorCode);
                    intent.putExtra("IDS_ACTIVTY_INFO", info);
                    startActivityForResult(intent, 2);
                } else if (errorCode == 50156) {
                    handleAccountDeleted();
                    // Android calls onActivityResult before onResume on return, so setting the
                    // flag here makes the next onResume show the dialog and skip the updaters.
                    accountDeleted = true;
                }
                break;
            case 2:
                AppLogger.logInfo("SettingsActivity: BbidErrorActivity returned. resultCode = " + resultCode);
                // RESULT_RETRY reopens EditActivity, so the edit and error screens can alternate
                // until the user stops retrying. Any other result leaves this screen unchanged.
                if (resultCode == BbidErrorActivity.RESULT_RETRY) {
                    AppLogger.logInfo("SettingsActivity: BbidErrorActivity returned with BbidErrorActivity.RESULT_RETRY");
                    // show the EditActivity again
                    openIdEditScreen();
                }
                break;
            default:
                break;
        }
    }
}
