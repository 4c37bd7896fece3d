/*
 * Tests how SdkInterfaceActivity refuses partner apps' VERIFY_BBMID and CONNECT_TO_BBM intents.
 * Each test builds the intent with appId, context and, where needed, minApiVersion and bbmId
 * extras, then starts the activity through AppStart. Where the answer comes later, the test
 * advances the main looper before checking the result with assertRefused. The connect tests use
 * AppJobsTest's server channel after setup is done, and they also check that no authorizeApp
 * message went out.
 */
package com.zennonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zennonix.ap.ShadowPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The SDK entry point's refusals: each returns RESULT_FIRST_USER with the error's name (and the
 * caller's context).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class SdkInterfaceRulesTest {

    /**
     * The result is read through Robolectric's activity shadow. The context extra must echo
     * "ctx-3", the value every test here puts in its intent, so a new test must send that same
     * context.
     */
    private static void assertRefused(Activity activity, String error) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(error, shadowOf(activity).getResultIntent().getStringExtra("error"));
        assertEquals("ctx-3", shadowOf(activity).getResultIntent().getStringExtra("context"));
    }

    @Test
    public void verifyingAnIdWithoutABbmUserIsRefusedAtOnce() {
        // AppStart.mainScreen() is not called first, so no user has signed in. The looper is not
        // idled before the check, so the refusal has to be set while the activity starts.
        Intent verify = new Intent("com.welbetia.intent.action.VERIFY_BBMID")
                .putExtra("appId", "app-1").putExtra("context", "ctx-3").putExtra("minApiVersion", "1.0").putExtra("bbmId", "77");
        SdkInterfaceActivity activity = AppStart.screen(SdkInterfaceActivity.class, verify).get();
        assertRefused(activity, "NoBbmUser");
    }

    /** After sign-in, a partner app verifying the user's registration id is answered; no user has id 0. */
    @Test
    public void verifyingConfirmsOnlyTheSignedInUsersId() throws Exception {
        AppStart.mainScreen();
        Intent verify = new Intent("com.welbetia.intent.action.VERIFY_BBMID")
                .putExtra("appId", "app-1").putExtra("context", "ctx-3").putExtra("minApiVersion", "1.0");
        SdkInterfaceActivity mine = AppStart.screen(SdkInterfaceActivity.class,
                new Intent(verify).putExtra("bbmId", Alaska.getMainModel().getRegistrationId())).get();
        assertTrue(mine.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        // A second activity built from a copy of the same verify intent, with only bbmId changed.
        SdkInterfaceActivity other = AppStart.screen(SdkInterfaceActivity.class, new Intent(verify).putExtra("bbmId", "0")).get();
        // Runs pending main-thread work so this refusal is set before it is checked. The verify
        // that matched needed no idling.
        ShadowLooper.idleMainLooper();
        assertRefused(other, "NoMatchingBbmId");
    }

    @Test
    public void anApiVersionNewerThanBbmsIsRefusedAfterASecond() throws Exception {
        Alaska app = AppStart.application();
        AppJobsTest.ServerChannel server = AppJobsTest.serverWithSetupDone(app);
        SdkInterfaceActivity activity = AppJobsTest.connectFromPartner(new Intent("com.welbetia.intent.action.CONNECT_TO_BBM")
                .putExtra("appId", "app-1").putExtra("context", "ctx-3").putExtra("minApiVersion", "1.2"));
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertRefused(activity, "NeedToUpgradeBbm");
        // The refusal must come before any authorizeApp request reaches the server channel.
        assertTrue(server.sent.stream().noneMatch(m -> m.type.equals("authorizeApp")));
    }

    @Test
    public void aConnectionWithoutAnApiVersionIsRefused() throws Exception {
        AppJobsTest.ServerChannel server = AppJobsTest.serverWithSetupDone(AppStart.application());
        SdkInterfaceActivity activity = AppJobsTest.connectFromPartner(new Intent("com.welbetia.intent.action.CONNECT_TO_BBM")
                .putExtra("appId", "app-1").putExtra("context", "ctx-3"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertRefused(activity, "GeneralError");
        assertTrue(server.sent.stream().noneMatch(m -> m.type.equals("authorizeApp")));
    }

    @Test
    public void anAppTheCoreDoesNotKnowEndsTheConnectionWithTheCoresError() throws Exception {
        AppJobsTest.serverWithSetupDone(AppStart.application());
        SdkInterfaceActivity activity = AppJobsTest.connectFromPartner(new Intent("com.welbetia.intent.action.CONNECT_TO_BBM")
                .putExtra("appId", "app-unknown").putExtra("context", "ctx-3").putExtra("minApiVersion", "1.1"));
        // This refusal comes back through the server for "app-unknown", so the test first waits
        // until a result intent exists and then idles another second before checking.
        AppStart.await(() -> shadowOf(activity).getResultIntent() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertRefused(activity, "AppNotRegistered");
    }
}
