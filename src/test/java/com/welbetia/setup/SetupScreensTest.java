/*
 * Robolectric tests that open each setup screen with the launch intent that SetupBaseActivity
 * builds for one SetupState, drive its buttons, dialogs or the core's model globals, and check
 * what the screen stores, shows, starts next and returns. The helpers share one pattern: open
 * builds the intent and then starts the screen, settle advances the main looper while background
 * threads run, coreReportsSetupError writes the setupError global and waits until it reads back,
 * and nextForResult takes the next screen started for a result. Tests that depend on the core's
 * reports open the main screen first, so the core is running before a global changes. All tests
 * read and write the same app-wide preferences and model through Alaska.
 */
package com.welbetia.setup;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.garrobex.ids.LoginActivity;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The setup screens, each started with the intent the setup flow builds for its state, after the
 * program's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class SetupScreensTest {

    /**
     * Builds the launch intent for the given state first and starts the screen with it, so each
     * screen sees the same extras the setup flow would give it.
     */
    static <T extends Activity> T open(Class<T> type, SetupState state) {
        Intent intent = SetupBaseActivity.buildLaunchIntent(AppStart.application(), state).get();
        return AppStart.screen(type, intent).get();
    }

    /** Lets the core stand-in's thread and the setup monitors run for about this long. */
    static void settle(int seconds) throws Exception {
        // Each round idles the main looper for 250 ms of looper time and then sleeps 10 ms of real
        // time, so other threads can post work. For example, settle(5) runs 20 rounds: about 5 s
        // of looper time but only about 200 ms of real time.
        for (int i = 0; i < seconds * 4; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The core reports its setup error, as it does when setup fails. */
    static void coreReportsSetupError(final String error) throws Exception {
        // The check below reads the global back until it holds this exact string, so a caller acts
        // only after the model shows the new error.
        Alaska.getMainModel().setGlobal("setupError", error);
        await(() -> error.equals(Alaska.getMainModel().getGlobal("setupError").json.optString("value")));
    }

    static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // Takes the next for-result start off the shadow's queue, so a later call sees only starts
        // made after this one. The assertion fails the test with a message if nothing was started.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("a setup screen was started", next != null);
        return next;
    }

    @Test
    public void upgradeButtonOpensTheStoreListing() {
        UpgradeActivity activity = open(UpgradeActivity.class, SetupState.STATE_UPGRADE);
        // The click should start a view intent whose data is the store URI built from this app's
        // package name.
        activity.findViewById(R.id.upgrade_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void xiaomiIgnoreStoresTheFlagAndAdvancesToTheCurrentSetupScreen() {
        XiaomiNotificationPromoteActivity activity = open(XiaomiNotificationPromoteActivity.class, SetupState.STATE_NOTIFICATION_SPLASH_XIAOMI);
        // One click has to do both things checked below: store the flag in the app preferences,
        // and start the loading screen for a result with request code 0.
        activity.findViewById(R.id.xiaomi_notificaion_ignore_text).performClick();
        assertTrue(Alaska.getPreferences().getBoolean("don't_show_xiaomi_splash_screen", false));
        ShadowActivity.IntentForResult next = nextForResult(activity);
        assertEquals(0, next.requestCode);
        assertEquals(LoadingActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void termsContinueRecordsAcceptanceAndAdvances() {
        TermsAndPrivacyUpdateActivity activity = open(TermsAndPrivacyUpdateActivity.class, SetupState.STATE_TERMS_AND_PRIVACY_UPDATE);
        activity.findViewById(R.id.terms_and_privacy_update_continue_button).performClick();
        // Runs any main-looper work the click posted, so the stored acceptance and the next
        // screen's start can be checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Alaska.getDefaultPreferences().getBoolean("termsAccepted", false));
        assertEquals(LoadingActivity.class.getName(), nextForResult(activity).intent.getComponent().getClassName());
    }

    @Test
    public void setupScreenReturnsItsChildsSuccessToItsParent() {
        TermsAndPrivacyUpdateActivity activity = open(TermsAndPrivacyUpdateActivity.class, SetupState.STATE_TERMS_AND_PRIVACY_UPDATE);
        activity.findViewById(R.id.terms_and_privacy_update_continue_button).performClick();
        ShadowLooper.idleMainLooper();
        // Hands the child's result code 202 back to this screen; it has to finish with that same
        // code.
        shadowOf(activity).receiveResult(nextForResult(activity).intent, 202, null);
        assertTrue(activity.isFinishing());
        assertEquals(202, shadowOf(activity).getResultCode());
    }

    @Test
    public void whatsNewAsksALoggedOutUserBeforeMovingOn() {
        WhatsNewActivity activity = open(WhatsNewActivity.class, SetupState.STATE_WHATS_NEW);
        // The click stores the value 7 but only shows a dialog. The screen stays open until the
        // dialog is answered.
        activity.findViewById(R.id.first_launch_after_upgrade_continue_button).performClick();
        assertEquals(7, Alaska.getPreferences().getInt("whats_new_version", 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's positive button, so the upload flag, finishing and
        // the next start can be checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Alaska.getPreferences().getBoolean("icerberg_upload_allowed", false));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared for equality, so FLAG_ACTIVITY_FORWARD_RESULT has to be the only
        // flag set on the intent. With it, the loading screen's result goes to whoever started
        // this screen.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, next.getFlags());
    }

    @Test
    public void errorScreenShowsTheCoresErrorAndMovesOnOnceItClears() throws Exception {
        // Brings the main screen up so the core is running and can report the error that follows.
        AppStart.mainScreen();
        coreReportsSetupError("TemporaryServerError");
        // One second of settling lets the error reach the setup monitors before the error screen
        // is opened.
        settle(1);
        SetupErrorActivity activity = open(SetupErrorActivity.class, SetupState.STATE_ERROR);
        // The text shown has to be the app string for the reported error, not the raw name the
        // core reported.
        assertEquals(activity.getString(R.string.temporary_server_error), ((TextView) activity.findViewById(R.id.error)).getText().toString());
        assertFalse(activity.isFinishing());

        // Clearing the error through the same global should make the screen close by itself.
        coreReportsSetupError("NoError");
        settle(1);
        assertTrue(activity.isFinishing());
        // setup was done: nothing is left to show
        assertEquals(202, shadowOf(activity).getResultCode());
    }

    @Test
    public void loadingWaitsThenMovesOnWhenSetupPointsPastIt() throws Exception {
        // The main screen is needed first so that the setup manager is watching the model when
        // setupState changes.
        AppStart.mainScreen();
        // the core sets the account up again: a state the first start passes too quickly to see
        Alaska.getMainModel().setGlobal("setupState", new org.json.JSONObject().put("state", "Ongoing"));
        // Waits until the setup manager names the loading screen, so the screen opened next
        // matches the current state.
        await(() -> Alaska.getInstance().getSetupManager().getActiveScreen().screen == SetupState.STATE_LOADING);
        LoadingActivity activity = open(LoadingActivity.class, SetupState.STATE_LOADING);
        // Five seconds of settling with no change has to leave the loading screen open.
        settle(5);
        assertFalse(activity.isFinishing());

        coreReportsSetupError("TemporaryServerError");
        // After the error is reported, the loading screen finishes and starts SetupErrorActivity
        // as its next screen.
        settle(5);
        assertTrue(activity.isFinishing());
        assertEquals(SetupErrorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A new user signs in; the loading screen, up while the core set the account up, shows the
     * contact access prompt once setup names it.
     */
    static LoadingActivity contactPromptOverLoading() throws Exception {
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECEIVE_SMS);
        // The user name ends with System.nanoTime(), so each call signs in a user who has not been
        // seen before.
        AppStart.signIn(AppStart.following(AppStart.launcher()), "user" + System.nanoTime(), "secret");
        await(() -> Alaska.getInstance().getSetupManager().screenStateValue.get().screen == SetupState.STATE_CONTACT_LIST_ACCESS_PROMPT);
        // The latest dialog is kept before the loading screen opens, so the wait below can tell a
        // newly shown dialog apart from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        LoadingActivity loading = open(LoadingActivity.class, SetupState.STATE_LOADING);
        // Returns only once a dialog other than the earlier one is showing.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return loading;
    }

    @Test
    public void contactPromptOverLoadingAllowedAsksForContactsThenSetupGoesOn() throws Exception {
        LoadingActivity loading = contactPromptOverLoading();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt starts a runtime permission request rather than closing the dialog.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the system asks; the user allows it
        ShadowActivity.PermissionsRequest asked = shadowOf(loading).getLastRequestedPermission();
        // The request asks for READ_CONTACTS first, and the prompt stays up while the request is
        // pending.
        assertEquals(android.Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        assertTrue(prompt.isShowing());
        shadowOf(loading.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant result 0 is the platform's granted value. The result is delivered by hand
        // because the system dialog does not run here.
        loading.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        ShadowLooper.idleMainLooper();
        // Once the grant arrives, the prompt is dismissed, the loading screen finishes and the
        // upload flag is stored as true.
        assertFalse(prompt.isShowing());
        assertTrue(loading.isFinishing());
        assertTrue(Alaska.getPreferences().getBoolean("icerberg_upload_allowed", false));
    }

    @Test
    public void contactPromptOverLoadingNotNowLetsSetupGoOn() throws Exception {
        LoadingActivity loading = contactPromptOverLoading();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // setup waits for the people the user may know, then goes on
        settle(12);
        assertTrue(loading.isFinishing());
        // The default here is true, so the check passes only if the flag was actually stored as
        // false, not merely left unset.
        assertFalse(Alaska.getPreferences().getBoolean("icerberg_upload_allowed", true));
    }

    @Test
    public void loginWrapperOpensLoginOnceAndMovesOnAfterSignIn() {
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_PHONE_STATE);
        // Opening the screen for the registration state starts the login screen by itself, with no
        // click.
        LoginWrapperActivity activity = open(LoginWrapperActivity.class, SetupState.STATE_BBID_REGISTRATION);
        ShadowActivity.IntentForResult login = nextForResult(activity);
        assertEquals(1403, login.requestCode);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // No second for-result start is queued, so login was opened just once.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // Login's result code 2 with an empty intent should leave the user logged in. The wrapper
        // then finishes and starts the loading screen.
        shadowOf(activity).receiveResult(login.intent, 2, new Intent());
        assertTrue(Alaska.getSettings().isLoggedIn());
        assertTrue(activity.isFinishing());
        assertEquals(LoadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrapperStartsTheCurrentSetupScreenAndClosesWithItsResult() {
        // The intent below uses Alaska.getInstance() as its context, so the application is brought
        // up first.
        AppStart.application();
        SetupWrapperActivity activity = AppStart.screen(SetupWrapperActivity.class,
                new Intent(Alaska.getInstance(), SetupWrapperActivity.class)).get();
        ShadowActivity.IntentForResult next = nextForResult(activity);
        assertEquals(LoadingActivity.class.getName(), next.intent.getComponent().getClassName());

        // The result from the child screen is handed back to the wrapper, which then has to
        // finish.
        shadowOf(activity).receiveResult(next.intent, 202, null);
        assertEquals(202, LoginWrapperActivity.loginCounter);
        assertTrue(activity.isFinishing());
    }
}
