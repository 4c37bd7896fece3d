package com.welbetia.ui.voice.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.welbetia.call.CallManager;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    /** A ringing call opens the screen; answering it connects the call and closes the screen. */
    @Test
    public void answeringARingingCallConnectsIt() {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallManager calls = CallManager.getInstance(app);
        CallManager.getCallback(app).onIncomingCall(7, "bbmpim://user/id/21", false, false);
        Intent ringing = shadowOf(app).getNextStartedActivity();
        IncomingCallActivity screen = AppStart.screen(IncomingCallActivity.class, ringing).get();
        assertEquals(app.getString(R.string.incoming_call_type_voice),
                ((android.widget.TextView) screen.findViewById(R.id.incomingCallTypeText)).getText().toString());
        screen.findViewById(R.id.acceptCallButton).performClick();
        assertEquals(CallManager.STATE_CONNECTING, calls.getState());
        assertTrue(screen.isFinishing());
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
        assertEquals(CallManager.STATE_IDLE, calls.getState());
        assertTrue(screen.isFinishing());
    }
}
