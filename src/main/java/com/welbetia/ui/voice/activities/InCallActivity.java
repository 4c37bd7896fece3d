/*
 * onCreate sets up the views and looks up the contact in the "user_uri" extra to show its name. It
 * then registers a CallManager listener and draws the current state once. Each call update redraws
 * the status. A finished or failed call, or an idle state found while redrawing, closes the
 * screen. onDestroy removes the listener.
 */
package com.welbetia.ui.voice.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.call.CallManager;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Contact2;
import com.welbetia.util.UiUtils;

/**
 * The screen of a call in progress with the user of the "user_uri" extra: who is called, the
 * call's state, and the button that ends it. It closes when the call ends.
 */
public class InCallActivity extends BaliWatchedActivity {

    private TextView displayNameView;
    private TextView callStatusView;

    /**
     * Kept in a field so the same instance that onCreate registers is the one onDestroy removes.
     */
    private final CallManager.CallStateListener callStateListener = new CallManager.CallStateListener() {
        @Override
        public void onCallUpdated() {
            updateStatus();
        }

        @Override
        public void onCallFinished() {
            finish();
        }

        @Override
        public void onCallFailed(boolean success, int code) {
            // success and code are ignored; any failure closes the screen.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call);
        displayNameView = (TextView) findViewById(R.id.in_call_display_name);
        callStatusView = (TextView) findViewById(R.id.in_call_status);
        findViewById(R.id.in_call_end_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does not finish the screen itself. The screen closes through
                // onCallFinished, onCallFailed or an idle state seen in updateStatus.
                CallManager.getInstance(InCallActivity.this).rejectCall();
            }
        });
        // With no extra, or no contact for the URI, the name view keeps the text from the layout.
        String userUri = getIntent().getStringExtra("user_uri");
        Contact2 contact = userUri == null ? null : Alaska.getMainModel().getContact(userUri);
        if (contact != null) {
            displayNameView.setText(MessageFormatter.rawDisplayName(contact));
        }
        // If the call is already idle, updateStatus finishes the screen at once, and onDestroy
        // still removes this listener.
        CallManager.getInstance(this).addListener(callStateListener);
        updateStatus();
    }

    private void updateStatus() {
        CallManager callManager = CallManager.getInstance(this);
        int state = callManager.getState();
        if (state == CallManager.STATE_IDLE) {
            finish();
        } else if (state == CallManager.STATE_CONNECTED) {
            // The duration is refreshed only when onCallUpdated fires; nothing here updates it on
            // a timer.
            callStatusView.setText(getString(R.string.voicecall_status_duration,
                    UiUtils.formatDuration(callManager.getCallDuration())));
        } else if (state == CallManager.STATE_CALLING) {
            callStatusView.setText(R.string.voicecall_status_calling);
        } else {
            // Any state other than idle, connected or calling, ringing included, shows the
            // connecting text.
            callStatusView.setText(R.string.voicecall_status_connecting);
        }
    }

    @Override
    public void onDestroy() {
        CallManager.getInstance(this).removeListener(callStateListener);
        super.onDestroy();
    }
}
