/*
 * Drives incoming calls through the callback CallManager hands out for the app: an incoming call
 * posts notification 2 naming the caller and starts IncomingCallActivity, whose buttons then
 * answer or ignore it. Each test reads the outcome from CallManager's state and the activity's
 * finishing flag.
 */
package com.welbetia.ui.voice.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welbetia.call.CallManager;
import com.welbetia.model.DataStore;
import com.welbetia.util.TriState;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    /**
     * A ringing call opens the screen and a notice naming the caller; answering it connects the
     * call, closes the screen and drops the notice.
     */
    @Test
    public void answeringARingingCallConnectsIt() throws Exception {
        Alaska app = AppStart.application();
        // Audio recording is granted before the call arrives; the answer test expects the call to
        // reach the connecting state with it held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallManager calls = CallManager.getInstance(app);
        // Adds Carl as a user contact through a list change and waits until the model reports the
        // contact exists, so the notice can be checked for that name.
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(
                new JSONObject().put("uri", "bbmpim://user/id/21").put("displayName", "Carl")), "user"));
        AppStart.await(() -> Alaska.getMainModel().getContact("bbmpim://user/id/21").exists == TriState.YES);
        // Call id 7 from Carl's uri; both flags are false here, while the ignore test passes true
        // first and sees the video answer button shown.
        CallManager.getCallback(app).onIncomingCall(7, "bbmpim://user/id/21", false, false);
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("Carl", tray.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.incoming_call_type_voice), tray.getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        // The ring screen is found as the next activity started on the application, then built
        // from that intent.
        Intent ringing = shadowOf(app).getNextStartedActivity();
        IncomingCallActivity screen = AppStart.screen(IncomingCallActivity.class, ringing).get();
        assertEquals(app.getString(R.string.incoming_call_type_voice),
                ((android.widget.TextView) screen.findViewById(R.id.incomingCallTypeText)).getText().toString());
        screen.findViewById(R.id.acceptCallButton).performClick();
        // Accepting moves the manager to connecting, finishes the screen and cancels notification
        // 2.
        assertEquals(CallManager.STATE_CONNECTING, calls.getState());
        assertTrue(screen.isFinishing());
        assertNull(tray.getNotification(2));
        // the call manager outlives the test: the call ends
        CallManager.getCallback(app).onCallEnded(7, 1);
    }

    /** Ignoring the call ends it and closes the screen. */
    @Test
    public void ignoringTheCallEndsIt() {
        Alaska app = AppStart.application();
        CallManager calls = CallManager.getInstance(app);
        CallManager.getCallback(app).onIncomingCall(8, "bbmpim://user/id/22", true, false);
        IncomingCallActivity screen = AppStart.screen(IncomingCallActivity.class,
                shadowOf(app).getNextStartedActivity()).get();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.acceptCallWithVideoButton).getVisibility());
        screen.findViewById(R.id.ignoreCallButton).performClick();
        // Ignoring leaves the manager idle, not connecting.
        assertEquals(CallManager.STATE_IDLE, calls.getState());
        assertTrue(screen.isFinishing());
    }
}
