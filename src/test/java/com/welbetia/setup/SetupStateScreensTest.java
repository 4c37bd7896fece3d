package com.welbetia.setup;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welbetia.model.DataStore;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.util.ObservableValue;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.BbmService;
import com.zennonix.app.IdsErrorCode;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The setup screens of the states that the core's (or the sign-in service's) report leads to: the
 * splash asks setup for its screen and opens it, and each screen's controls carry setup on.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupStateScreensTest {

    /** Starts the launcher, lets the splash wait out its first-install checks, and opens its setup screen. */
    private static Activity setupScreenFromSplash() {
        shadowOf(AppStart.application()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity splash = AppStart.launcher();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        return AppStart.next(splash);
    }

    private static String next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFatalCoreStopOpensTheFatalErrorScreenWhoseRestartClearsItAndMovesOn() throws Exception {
        Alaska app = AppStart.application();
        // the core stopped on a fatal error, which its service layer holds
        ((ObservableValue<Boolean>) BbmService.getServiceLayer(app.serviceBinder.getService()).getFatalErrorState()).set(true);
        FatalErrorActivity screen = (FatalErrorActivity) setupScreenFromSplash();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.fatal_error_restart).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(Alaska.isReadyState());
        assertEquals(LoadingActivity.class.getName(), next(screen));
    }

    @Test
    public void anAccountTheCoreDoesNotKnowOpensTheBbidErrorScreenUntilTheCoreVerifiesIt() throws Exception {
        AppStart.application();
        // the sign-in service answered without credentials, so the core's credentials stay unknown
        Alaska.getIdentityStateValue().set(new AccountState.IdentityState(IdsErrorCode.UserNoLongerValid));
        DataStore store = Alaska.getMainModel();
        store.setGlobal("bbidState", new JSONObject().put("credentials", "Unknown"));
        store.setGlobal("setupState", new JSONObject().put("state", "NotRequested"));
        SetupBbidErrorActivity screen = (SetupBbidErrorActivity) setupScreenFromSplash();

        screen.findViewById(R.id.setup_bbid_error_retry).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        store.setGlobal("bbidState", new JSONObject().put("credentials", "Verified"));
        await(screen::isFinishing);
        assertEquals(LoadingActivity.class.getName(), next(screen));
    }

    @Test
    public void anAccountSetUpElsewhereOpensTheDeviceSwitchScreenWhoseContinueWaitsForTheCoresSetup() throws Exception {
        AppStart.application();
        DataStore store = Alaska.getMainModel();
        store.setGlobal("isUpinEnabled", true);
        store.setGlobal("bbidState", new JSONObject().put("credentials", "Verified"));
        store.setGlobal("setupState", new JSONObject().put("state", "NotRequested"));
        DeviceSwitchActivity screen = (DeviceSwitchActivity) setupScreenFromSplash();

        screen.findViewById(R.id.device_switch_continue).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        store.setGlobal("setupState", new JSONObject().put("state", "Ongoing").put("progressMessage", "Transferring"));
        await(screen::isFinishing);
        assertEquals(LoadingActivity.class.getName(), next(screen));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void turnedOffNotificationsOpenTheNotificationScreenWhoseTurnOnEnablesThemAndEndsSetup() throws Exception {
        AppStart.application();
        DataStore store = Alaska.getMainModel();
        store.setGlobal("isUpinEnabled", true);
        store.setGlobal("bbidState", new JSONObject().put("credentials", "Verified"));
        store.setGlobal("setupState", new JSONObject().put("state", "Success"));
        store.setGlobal("contactListAccess", true);
        Alaska.getPreferences().edit().putBoolean("has_shown_contact_upload", true).putInt("whats_new_version", 7)
                .putBoolean("has_shown_pyk_add", true).putBoolean("has_shown_pyk_invite", true)
                .putBoolean("notifications_enabled", false).commit();
        // the remote configuration turns the promotion on
        Field field = FirebaseRemoteConfig.class.getDeclaredField("activeValues");
        field.setAccessible(true);
        FirebaseRemoteConfig.getInstance().setDefaults("configns:firebase");
        Map<String, String> remote = ((Map<String, Map<String, String>>) field.get(FirebaseRemoteConfig.getInstance())).get("configns:firebase");
        remote.put("enable_notification_settings_promote", "true");
        try {
            NotificationPromoteActivity screen = (NotificationPromoteActivity) setupScreenFromSplash();
            screen.findViewById(R.id.notification_promote_turn_on).performClick();
            assertTrue(Alaska.getSettings().areNotificationsEnabled());
            assertTrue(screen.isFinishing());
            assertEquals(202, shadowOf(screen).getResultCode());
        } finally {
            remote.remove("enable_notification_settings_promote");
        }
    }
}
