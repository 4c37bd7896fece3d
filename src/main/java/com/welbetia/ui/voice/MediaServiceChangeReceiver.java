package com.welbetia.ui.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbetia.call.CallManager;

/**
 * Receives the actions of the call notification: answering a ringing call, or ending (or
 * declining) the call.
 */
public class MediaServiceChangeReceiver extends BroadcastReceiver {

    /** The action of the notification's answer button. */
    public static final String ACTION_ANSWER = "com.welbetia.voice.ANSWER";

    @Override
    public void onReceive(Context context, Intent intent) {
        CallManager callManager = CallManager.getInstance(context);
        if (ACTION_ANSWER.equals(intent.getAction())) {
            if (callManager.getState() == CallManager.STATE_RINGING) {
                callManager.acceptCall(false);
            }
        } else if (callManager.isCallActive()) {
            callManager.rejectCall();
        }
    }
}
