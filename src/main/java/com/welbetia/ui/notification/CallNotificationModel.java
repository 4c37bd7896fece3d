package com.welbetia.ui.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.welbetia.calendar.ContactStore;
import com.welbetia.call.CallManager;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.ui.voice.activities.IncomingCallActivity;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;

/**
 * Call notifications: while a call rings, the notification names the caller and opens the ringing
 * screen; once the call is answered, refused or over, it goes. The calls are those the media call
 * service reports to the call manager.
 */
public final class CallNotificationModel extends NotificationModel implements CallManager.CallStateListener {
    /**
     * The groups model, set by the component (AppComponent.injectCallModel).
     */
    public ContactStore contactStore;

    /** The caller of the call that rings, or null. */
    private String ringing;

    public CallNotificationModel(NativeModel model) {
        super(model);
        CallManager.getInstance(Alaska.getInstance()).addListener(this);
    }

    @Override
    public void onCallUpdated() {
        CallManager calls = CallManager.getInstance(Alaska.getInstance());
        if (calls.getState() != CallManager.STATE_RINGING) {
            onCallFinished();
        } else if (ringing == null) {
            ringing = calls.remoteUser.get();
            Intent screen = new Intent(calls.context, IncomingCallActivity.class)
                    .putExtra("com.welbetia.voice.incoming.useruri", ringing)
                    .putExtra("com.welbetia.voice.incoming.hasvideo", calls.isVideoCall());
            add(ringing, ringing, calls.context.getString(calls.isVideoCall() ? R.string.incoming_call_type_video
                    : R.string.incoming_call_type_voice), 1,
                    PendingIntent.getActivity(calls.context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    @Override
    public void onCallFinished() {
        if (ringing != null) {
            remove(ringing);
            ringing = null;
        }
    }
}
