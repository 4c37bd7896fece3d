/*
 * Drives the setup manager and the setup screens, using open and settle from SetupScreensTest and
 * reading the manager's current screen through activeScreen. The first test follows a fresh
 * sign-in through the contact list prompt, a loading wait, what's new and the main screen,
 * changing preferences to move setup on at each step. Other tests cover the double-checked choice
 * to skip contact upload, the loading title chosen from the core's progress message, an
 * UpgradeRequired error, and the two login outcomes. The last test covers a second denial of
 * contacts permission.
 */
package com.welbetia.setup;

import static com.welbetia.setup.SetupScreensTest.open;
import static com.welbetia.setup.SetupScreensTest.settle;
import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.TextView;

import com.welbetia.ui.activities.BbidErrorActivity;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rules the setup screens rest on: which screen setup asks for, and the login and permission
 * outcomes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class SetupRulesTest {

    /**
     * Read fresh on each call; after a preference change, the next call gives the screen setup now
     * asks for.
     */
    static SetupState activeScreen() {
        return Alaska.getInstance().getSetupManager().getActiveScreen().screen;
    }

    @Test
    public void afterTheCoresSetupSucceedsSetupAsksForContactsThenShowsWhatsNewThenTheMainScreen() throws Exception {
        // With location and SMS granted up front, the wait after sign-in is for the contact list
        // access prompt.
        shadowOf(AppStart.application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_SMS);
        // nanoTime makes the user name differ between runs, so each run signs in a new account.
        AppStart.signIn(AppStart.following(AppStart.launcher()), "user" + System.nanoTime(), "secret");
        await(() -> Alaska.getInstance().getSetupManager().screenStateValue.get().screen == SetupState.STATE_CONTACT_LIST_ACCESS_PROMPT);

        assertTrue(Alaska.getInstance().isSetupBlocking());
        // Marking the contact upload as shown moves setup past the prompt, onto the loading wait.
        Alaska.getPreferences().edit().putBoolean("has_shown_contact_upload", true).commit();
        // People-you-know results are awaited for up to 10 seconds.
        assertEquals(SetupState.STATE_LOADING, activeScreen());
        // Waiting 11 s passes the 10 s limit on people-you-know results, so what's new comes next.
        settle(11);
        assertEquals(SetupState.STATE_WHATS_NEW, activeScreen());

        // Once whats_new_version is stored, setup asks for the main screen and stops blocking.
        Alaska.getPreferences().edit().putInt("whats_new_version", 7).commit();
        assertEquals(SetupState.STATE_MAIN_UI, activeScreen());
        assertFalse(Alaska.getInstance().isSetupBlocking());
    }

    @Test
    public void skippingTheUploadIsDoubleCheckedBeforeItIsStored() {
        WhatsNewActivity activity = open(WhatsNewActivity.class, SetupState.STATE_WHATS_NEW);
        activity.findViewById(R.id.first_launch_after_upgrade_continue_button).performClick();
        // The continue button opens the first question; its negative button opens a second dialog,
        // which must be a different instance and showing.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(check != first && check.isShowing());

        // Its positive button goes back to the first question.
        check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(first.isShowing());
        // Declining again and then declining the check stores that upload is not allowed and
        // finishes the screen.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        check.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Alaska.getPreferences().getBoolean("icerberg_upload_allowed", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingTitleTellsADeviceSwitchFromSettingUp() throws Exception {
        AppStart.mainScreen();
        // the core sets the account up again: a state the first start passes too quickly to see
        Alaska.getMainModel().setGlobal("setupState", new JSONObject().put("state", "Ongoing").put("progressMessage", "Transferring"));
        await(() -> activeScreen() == SetupState.STATE_LOADING);
        // The title matches the string resource with its HTML stripped, which is how the
        // comparison is made.
        LoadingActivity activity = open(LoadingActivity.class, SetupState.STATE_LOADING);
        TextView title = (TextView) activity.findViewById(R.id.loading_title);
        // The progress message Transferring gives the device-switch title.
        await(() -> Html.fromHtml(activity.getString(R.string.setup_device_switch)).toString().equals(title.getText().toString()));

        // Restoring gives the setting-up title, and the screen stays open through the change.
        Alaska.getMainModel().setGlobal("setupState", new JSONObject().put("state", "Ongoing").put("progressMessage", "Restoring"));
        await(() -> Html.fromHtml(activity.getString(R.string.setup_setting_up_bbm)).toString().equals(title.getText().toString()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUpgradeRequiredErrorGetsTheUpgradeScreenInsteadOfTheErrorScreen() throws Exception {
        AppStart.mainScreen();
        // After the core reports UpgradeRequired, setup asks for the upgrade screen.
        SetupScreensTest.coreReportsSetupError("UpgradeRequired");
        assertEquals(SetupState.STATE_UPGRADE, activeScreen());
    }

    @Test
    public void aLoginTheIdScreenLetThroughIsMarkedSkippedAndSetupMovesOn() {
        shadowOf(AppStart.application()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        LoginWrapperActivity activity = open(LoginWrapperActivity.class, SetupState.STATE_BBID_REGISTRATION);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();

        // A result code of -2 carrying 50156 marks the login as bypassed: the manager's flag and
        // the loginSkipped preference are both set, and the wrapper finishes.
        shadowOf(activity).receiveResult(login.intent, -2, new Intent().putExtra("IDS_ACTIVTY_RESULT", 50156));
        assertTrue(Alaska.getInstance().getSetupManager().loginBypassed);
        assertTrue(Alaska.getDefaultPreferences().getBoolean("loginSkipped", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedLoginShowsTheErrorScreenAndItsRetryOpensLoginAgain() {
        shadowOf(AppStart.application()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        LoginWrapperActivity activity = open(LoginWrapperActivity.class, SetupState.STATE_BBID_REGISTRATION);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();

        // A result carrying 40001 starts BbidErrorActivity for result under request code 793,
        // forwarding both the result and info extras; the wrapper stays open.
        shadowOf(activity).receiveResult(login.intent, -2,
                new Intent().putExtra("IDS_ACTIVTY_RESULT", 40001).putExtra("IDS_ACTIVTY_INFO", "no network"));
        ShadowActivity.IntentForResult error = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(793, error.requestCode);
        assertEquals(BbidErrorActivity.class.getName(), error.intent.getComponent().getClassName());
        assertEquals(40001, error.intent.getIntExtra("IDS_ACTIVTY_RESULT", 0));
        assertEquals("no network", error.intent.getStringExtra("IDS_ACTIVTY_INFO"));
        assertFalse(activity.isFinishing());

        // Retrying from the error screen starts another activity for result, under request code
        // 1403.
        shadowOf(activity).receiveResult(error.intent, BbidErrorActivity.RESULT_RETRY, null);
        assertEquals(1403, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aSecondContactsDenialRecordsThatNoUploadIsAllowedAndSkipsThePeopleYouKnowScreens() {
        TermsAndPrivacyUpdateActivity activity = open(TermsAndPrivacyUpdateActivity.class, SetupState.STATE_TERMS_AND_PRIVACY_UPDATE);
        String[] contacts = {Manifest.permission.READ_CONTACTS};
        // After the first denial, under request code 15, nothing is stored yet.
        activity.onRequestPermissionsResult(15, contacts, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(Alaska.getDefaultPreferences().contains("has_shown_contact_upload"));

        // A denial under request code 16 records the upload prompt as shown and upload as not
        // allowed. It also marks both people-you-know screens as shown, so setup skips them.
        activity.onRequestPermissionsResult(16, contacts, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Alaska.getDefaultPreferences().getBoolean("has_shown_contact_upload", false));
        assertFalse(Alaska.getDefaultPreferences().getBoolean("icerberg_upload_allowed", true));
        assertTrue(Alaska.getDefaultPreferences().getBoolean("has_shown_pyk_add", false));
        assertTrue(Alaska.getDefaultPreferences().getBoolean("has_shown_pyk_invite", false));
    }
}
