/*
 * Runs the account sign-in step of setup: it launches the login activity for a result and acts on
 * the outcome. On Android 6 and later it first asks for the SMS receive permission and registers
 * the SMS listener once that is settled; earlier versions register the listener directly. The
 * login screen is launched at most once per activity instance, and a saved-state flag carries that
 * across recreation. In onActivityResult, success marks the user logged in and moves on, and an
 * error opens an error screen whose retry relaunches login. Cancellations finish with cancel, and
 * each outcome is sent to the analytics tracker.
 */
package com.welbetia.setup;

import android.content.Intent;
import android.os.Bundle;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Window;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.auth.AuthMessage;
import com.garrobex.ids.LoginActivity;
import com.welbetia.sms.SmsListener;
import com.welbetia.ui.activities.BbidErrorActivity;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.UiUtils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginWrapperActivity extends SetupBaseActivity
{
    public static int loginCounter = 0;
    AnalyticsTracker analyticsTracker;
    /**
     * Guards showLoginScreenOnResume so login is launched once. It is saved and restored so that a
     * recreated activity does not launch login again.
     */
    private boolean launched;
    /**
     * Set once a permission result for request 39 or 40 has been handled, so later resumes skip
     * the SMS permission check.
     */
    private boolean permissionsHandled;
    private final PermissionUtils.PermissionCallback smsPermissionCallback;
    
    public LoginWrapperActivity() {
        this.launched = false;
        this.permissionsHandled = false;
        // Runs when the permission helper's dialogs finish. On Android 6 and later it launches
        // login, which onResume held back while the permission was pending.
        this.smsPermissionCallback = new PermissionUtils.PermissionCallback() {
            @Override
            public final void onResult() {
                if (UiUtils.isMarshmallowOrLater()) {
                    LoginWrapperActivity.this.showLoginScreenOnResume();
                }
            }
        };
    }
    
    private void showLoginScreen() {
        AppLogger.logInfoWithClass("showLoginScreen started", this.getClass(), new Object[0]);
        final Intent intent = new Intent(this, LoginActivity.class);
        // NO_ANIMATION here and overridePendingTransition(0, 0) after the start together remove
        // the open transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("IDS_ACTIVITY_INTENT_CALLER", "IDS_ACTIVITY_CALLER_BBM_UI");
        intent.putExtra("IDS_ACTIVITY_BBM_IMG", R.drawable.logo_bbm);
        intent.putExtra("IDS_ACTIVITY_BBM_BG", ContextCompat.getColor(this, R.color.setup2_background_white));
        intent.putExtra("IDS_ACTIVITY_BBM_IMG_ANIM", false);
        // The phone number is passed only when one was found, in the country-code, hyphen,
        // national-number form built by getDevicePhoneNumber.
        final String devicePhoneNumber = this.getDevicePhoneNumber();
        if (!TextUtils.isEmpty(devicePhoneNumber)) {
            intent.putExtra("phone", devicePhoneNumber);
        }
        // The spinner delay is copied from this activity's own extras and defaults to 0 when the
        // key is absent. With no extras at all it is not sent.
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            intent.putExtra("IDS_ACTIVITY_BBM_SPINNER_DELAY", extras.getInt("IDS_ACTIVITY_BBM_SPINNER_DELAY", 0));
        }
        // 1403 is the request code onActivityResult handles for the login outcome.
        this.startActivityForResult(intent, 1403);
        this.overridePendingTransition(0, 0);
        AppLogger.logInfoWithClass("showLoginScreen finished", this.getClass(), new Object[0]);
    }
    
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.getComponent3().inject(this);
        // On Android 6 and later the status bar is white with the light-bar flag; on 5.x it takes
        // the setup colour; older versions keep the default.
        if (UiUtils.isMarshmallowOrLater()) {
            final Window window = this.getWindow();
            // 0x2000: light status bar
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | 0x2000);
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
        }
        else if (UiUtils.isLollipopOrLater()) {
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.setup2_status_bar));
        }
    }
    
    public void onResume() {
        // Called before super.onResume so that returning from the login screen shows no
        // transition.
        this.overridePendingTransition(0, 0);
        super.onResume();
        if (UiUtils.isMarshmallowOrLater()) {
            if (!this.permissionsHandled) {
                // False means the permission is being requested or explained, so onResume stops
                // here and the callback or onRequestPermissionsResult carries on. True means the
                // permission is already held.
                if (!PermissionUtils.checkOrRequestPermission(this, "android.permission.RECEIVE_SMS", 39, R.string.rationale_sms_recieve, this.smsPermissionCallback)) {
                    return;
                }
                AppLogger.logWarning("Do not have SMS permission: android.permission.RECEIVE_SMS");
                SmsListener.register(this);
            }
        }
        else {
            // Before Android 6, permissions are granted at install time, so the listener is
            // registered without a check.
            SmsListener.register(this);
        }
        this.showLoginScreenOnResume();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Both arrays are empty when the request was interrupted. Nothing is marked handled, so
        // the next resume asks again.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }
        final boolean granted = PermissionUtils.allGranted(grantResults);
        switch (requestCode) {
            case 39: {
                // On a first denial, a rationale that re-requests under code 40 is shown when the
                // system allows it; otherwise the denied dialog is shown under code 39. Both
                // return early and leave permissionsHandled false.
                if (!granted) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECEIVE_SMS")) {
                        PermissionUtils.showRationaleDialog(this, this.getResources().getString(R.string.permission_request_title), this.getResources().getString(R.string.rationale_sms_recieve), "android.permission.RECEIVE_SMS", 40, null, this.smsPermissionCallback);
                        return;
                    }
                    PermissionUtils.showDeniedDialog(this, "android.permission.RECEIVE_SMS", R.string.ration_sms_recieve_denied, 39, this.smsPermissionCallback);
                    return;
                }
                else {
                    SmsListener.register(this);
                    break;
                }
            }
            // Code 40 is the re-request made from the rationale. Its outcome, granted or not, ends
            // the permission step.
            case 40: {
                if (granted) {
                    SmsListener.register(this);
                    break;
                }
                break;
            }
            // Unknown request codes are ignored and do not mark the step handled.
            default: {
                return;
            }
        }
        this.permissionsHandled = true;
    }
    
    private void showLoginScreenOnResume() {
        if (!this.launched) {
            AppLogger.logInfoWithClass("showLoginscreen when onResume", this.getClass(), new Object[0]);
            this.showLoginScreen();
            // ENTRANCE is tracked only on this first launch; a retry from the error screen tracks
            // RETRY instead.
            this.analyticsTracker.track(AuthMessage.buildAuthMessage(AuthMessage.AuthStage.ENTRANCE));
            this.launched = true;
        }
    }
    
    public void onDestroy() {
        super.onDestroy();
        SmsListener.unregister(this);
    }
    
    public void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Defaults to false, so a bundle without the key lets login launch again.
        this.launched = bundle.getBoolean("hasBeenLaunchedBefore", false);
    }
    
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("hasBeenLaunchedBefore", this.launched);
    }
    
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        AppLogger.logLifecycle("onActivityResult", this.getClass());
        switch (requestCode) {
            // For request 0, only result 202 finishes with success; 100 and every other result
            // finish with cancel.
            case 0: {
                if (resultCode == 100) {
                    this.finishWithCancel();
                    return;
                }
                if (resultCode == 202) {
                    this.finishWithSuccess();
                    return;
                }
                this.finishWithCancel();
                return;
            }
            // From the error screen, retry relaunches login; any other result breaks out to the
            // cancel tracking below.
            case 793: {
                if (resultCode == BbidErrorActivity.RESULT_RETRY) {
                    AppLogger.logInfoWithClass("showLoginscreen when REQUEST_CODE_ERROR", this.getClass(), new Object[0]);
                    this.analyticsTracker.track(AuthMessage.buildAuthMessage(AuthMessage.AuthStage.RETRY));
                    this.showLoginScreen();
                    return;
                }
                break;
            }
            case 1403: {
                if (resultCode == -2) {
                    final Intent errorIntent = new Intent(this, BbidErrorActivity.class);
                    // A missing result defaults to 49999, which is not 50156, so that case opens
                    // the error screen.
                    final int idsResult = intent.getIntExtra("IDS_ACTIVTY_RESULT", 49999);
                    final String idsInfo = intent.getStringExtra("IDS_ACTIVTY_INFO");
                    errorIntent.putExtra("IDS_ACTIVTY_RESULT", idsResult);
                    errorIntent.putExtra("IDS_ACTIVTY_INFO", idsInfo);
                    // The failure label appends the info string to Failed::. A missing info string
                    // gives Failed::null through string concatenation.
                    BBMEvent event;
                    if (SignupUtil.isSignup()) {
                        event = new BBMEvent.Builder().gaCategoryAction("Sign Up", "Impression", "Failed::" + idsInfo).build();
                    }
                    else {
                        event = new BBMEvent.Builder().gaCategoryAction("Sign In", "Impression", "Failed::" + idsInfo).build();
                    }
                    this.analyticsTracker.track(event);
                    // This result marks login as bypassed and skipped, then moves to the next
                    // setup screen instead of showing the error screen.
                    if (idsResult == 50156) {
                        Alaska.getInstance().getSetupManager().setLoginBypassed(true);
                        Alaska.getSettings().markLoginSkipped();
                        this.replaceWithNextActivity();
                        return;
                    }
                    this.startActivityForResult(errorIntent, 793);
                    return;
                }
                // Result 2 is the success path: login is recorded, a sign-up or sign-in success
                // event is tracked, and setup moves on.
                if (resultCode == 2) {
                    Alaska.getSettings().markLoggedIn();
                    BBMEvent event;
                    if (SignupUtil.isSignup()) {
                        final BBMEvent.Builder builder = new BBMEvent.Builder();
                        builder.fabricEvent().signUp = true;
                        event = builder.gaCategoryAction("Sign Up", "Impression", "Success").build();
                    }
                    else {
                        final BBMEvent.Builder builder = new BBMEvent.Builder();
                        builder.fabricEvent().signIn = true;
                        event = builder.gaCategoryAction("Sign In", "Impression", "Success").build();
                    }
                    this.analyticsTracker.track(event);
                    this.replaceWithNextActivity();
                    return;
                }
                // Result 0 breaks out to the cancel tracking; any other result is ignored and
                // leaves this activity open.
                if (resultCode == 0) {
                    break;
                }
                return;
            }
            default: {
                return;
            }
        }
        // Reached from a cancelled login or from an error-screen result other than retry.
        this.analyticsTracker.track(new BBMEvent.Builder().fabricEventName("[Authentication] - Cancel").build());
        this.finishWithCancel();
    }
    
    private String getDevicePhoneNumber() {
        String phoneNumber = null;
        // Without READ_PHONE_STATE no lookup is made, and the method returns null.
        if (!PermissionUtils.hasPermission(this, "android.permission.READ_PHONE_STATE")) {
            AppLogger.logWarning("Permission not given to read phone number");
        }
        else {
            try {
                final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
                final String line1Number = telephonyManager.getLine1Number();
                // The SIM country code is upper-cased and used as the default region for a line
                // number written without a country code. Both it and the line number must be
                // non-empty.
                final String simCountryIso = telephonyManager.getSimCountryIso();
                if (!TextUtils.isEmpty(line1Number) && !TextUtils.isEmpty(simCountryIso)) {
                    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    final Phonenumber.PhoneNumber number = phoneUtil.parse(line1Number, simCountryIso.toUpperCase());
                    // The number must be valid for the region its country code belongs to.
                    final boolean valid = phoneUtil.isValidNumber(number);
                    // A number is returned only if it is valid and both its country code and its
                    // national number are set.
                    if (valid && number.hasCountryCode() && number.hasNationalNumber()) {
                        final int numberCode = number.getCountryCode();
                        final long nationalNumber = number.getNationalNumber();
                        AppLogger.logDebug("countryCode = %d, phoneNumber = %d", numberCode, nationalNumber);
                        // For example, country code 44 and national number 7911123456 give
                        // 44-7911123456.
                        phoneNumber = String.valueOf(numberCode) + "-" + String.valueOf(nationalNumber);
                    }
                    else {
                        AppLogger.logDebug("Invalid Phone Number.");
                        phoneNumber = null;
                    }
                }
                else {
                    AppLogger.logDebug("Could not find phone number and country code.");
                    phoneNumber = null;
                }
            }
            catch (NumberParseException parseException) {
                // A line number the library cannot parse yields null instead of an exception.
                AppLogger.logWarning("Failed to parse the number.");
                phoneNumber = null;
            }
        }
        return phoneNumber;
    }
}
