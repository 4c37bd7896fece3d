package com.welbetia.setup;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.welbetia.model.DataStore;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.util.ObservableValue;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.BbmService;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/**
 * The setup screens of the states that the core's report leads a signed-in user to: the main
 * screen (or the splash, when the app starts again) asks setup for its screen and opens it, and
 * each screen's controls carry setup on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class SetupStateScreensTest {

    /** The main screen of a new user who has allowed the storage it asks for. */
    private static MainActivity mainScreen() throws Exception {
        shadowOf(AppStart.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return AppStart.mainScreen();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFatalCoreStopOpensTheFatalErrorScreenWhoseRestartClearsItAndMovesOn() throws Exception {
        MainActivity main = mainScreen();
        // the core stopped on a fatal error, which its service layer holds
        ((ObservableValue<Boolean>) BbmService.getServiceLayer(Alaska.getInstance().serviceBinder.getService()).getFatalErrorState()).set(true);
        FatalErrorActivity screen = (FatalErrorActivity) AppStart.following(main);

        screen.findViewById(R.id.fatal_error_restart).performClick();
        assertFalse(Alaska.isReadyState());
        assertTrue(screen.isFinishing());
        assertEquals(202, shadowOf(screen).getResultCode());
    }

    @Test
    public void anAccountTheCoreDoesNotKnowOpensTheBbidErrorScreenUntilTheCoreVerifiesIt() throws Exception {
        MainActivity main = mainScreen();
        // the core no longer knows the account's credentials and asks for setup again
        DataStore store = Alaska.getMainModel();
        store.setGlobal("bbidState", new JSONObject().put("credentials", "Unknown"));
        store.setGlobal("setupState", new JSONObject().put("state", "NotRequested"));
        SetupBbidErrorActivity screen = (SetupBbidErrorActivity) AppStart.following(main);

        screen.findViewById(R.id.setup_bbid_error_retry).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        store.setGlobal("bbidState", new JSONObject().put("credentials", "Verified"));
        await(screen::isFinishing);
        assertEquals(LoadingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAccountSetUpElsewhereOpensTheDeviceSwitchScreenWhoseContinueSetsItUpHere() throws Exception {
        MainActivity main = mainScreen();
        // the core reports the account's user PIN in use on another device: setup is not requested here
        DataStore store = Alaska.getMainModel();
        store.setGlobal("isUpinEnabled", true);
        store.setGlobal("setupState", new JSONObject().put("state", "NotRequested"));
        DeviceSwitchActivity screen = (DeviceSwitchActivity) AppStart.following(main);

        screen.findViewById(R.id.device_switch_continue).performClick();
        await(screen::isFinishing);
        assertEquals("Success", store.getGlobal("setupState").getValue().optString("state"));
    }

    @Test
    public void turnedOffNotificationsOpenTheNotificationScreenWhoseTurnOnEnablesThemAndEndsSetup() throws Exception {
        AppStart.mainScreen();
        Alaska.getPreferences().edit().putBoolean("notifications_enabled", false).commit();
        // the remote configuration turns the promotion on
        Map<String, String> remote = com.welbetia.analytics2.PlentyTrackerTest.remoteValues();
        remote.put("enable_notification_settings_promote", "true");
        try {
            // the user starts the app again
            NotificationPromoteActivity screen = (NotificationPromoteActivity) AppStart.following(AppStart.launcher());
            screen.findViewById(R.id.notification_promote_turn_on).performClick();
            assertTrue(Alaska.getSettings().areNotificationsEnabled());
            assertTrue(screen.isFinishing());
            assertEquals(202, shadowOf(screen).getResultCode());
        } finally {
            remote.remove("enable_notification_settings_promote");
        }
    }
}
