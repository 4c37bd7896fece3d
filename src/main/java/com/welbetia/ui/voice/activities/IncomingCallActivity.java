/*
 * Shows the incoming call screen, where the user can answer with voice or video, reject, or
 * silence the ringer, and the screen closes itself when the call ends. onCreate registers a
 * call-state listener and gives up unless the call is still ringing, then wires up the buttons.
 * onResume starts two background tasks, one that fills in caller details and one that watches for
 * the call ending, and on the first unmuted resume starts a ringtone, vibration or nothing,
 * depending on the system ringer mode. Answering first checks microphone permission, and camera
 * permission for video. When they are missing it requests them, or first asks the user to unlock
 * the device if the keyguard is up, and onRequestPermissionsResult resumes the answer once they
 * are granted. The ringtone player and vibrator are shared fields that stopRingback releases;
 * mute, answering, rejecting, call end and onDestroy all call it.
 */
package com.welbetia.ui.voice.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.call.CallManager;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.FloatingActionButton;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.notification.CallIntentFactory;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.rim.bbm.AudioDeviceManager;

import java.util.ArrayList;

public class IncomingCallActivity extends BaliWatchedActivity {
   
    /**
     * Keys for the caller URI, which is read from both the launch intent and saved state, and for
     * the mute flag kept across recreation.
     */
    private static final String KEY_USERURI = "com.welbetia.voice.incoming.useruri";
    private static final String KEY_MUTED = "com.welbetia.voice.incoming.muted";

    /**
     * Assigned in onCreate; uiUpdateTask reads the contact and its avatar through it.
     */
    private DataStore contactLoader;

    private InlineImageTextView displayNameView;
    private TextView callTypeText;
    private AvatarView callerAvatar;
    private ImageButton muteButton;

    private ImageView secureStateIcon;

    /**
     * Set by whichever accept button was pressed, just before answerCall. It decides whether
     * camera permission is needed and is passed to acceptCall, so it must survive the permission
     * round trip to onRequestPermissionsResult.
     */
    private boolean acceptWithVideo;

    private final int initialState = 0;

    private String userUri = null;
    /**
     * Never reset, so only the first unmuted onResume starts a ringtone or vibration; returning
     * from a permission dialog does not start a second player.
     */
    private boolean ringbackStarted = false;
    /**
     * Set in answerCall before finishing, so onUserLeaveHint does not reject a call that was just
     * accepted.
     */
    private boolean callAnswered = false;
    /**
     * True while a system permission request or rationale is on screen; cleared first thing in
     * onRequestPermissionsResult.
     */
    private boolean permissionPending = false;
    /**
     * Once true it stays true, because mute never clears it; it is saved in onSaveInstanceState
     * and copied to the call manager on every resume.
     */
    private boolean muted = false;

    /**
     * Non-null only while a ringtone player exists; stopRingback releases it and sets it back to
     * null.
     */
    MediaPlayer ringtonePlayer = null;
    private Vibrator vibrator;

    /**
     * Used with repeat index 0, so the device waits 1000 ms, vibrates for 1000 ms and loops until
     * stopRingback cancels it.
     */
    private final long[] vibratePattern = new long[] { 1000, 1000 };

    /**
     * <p>Update all information required to display an incoming call status.
     */
    private final BackgroundTask uiUpdateTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() {
            // If exists is anything but YES, nothing is changed, and the views keep what onCreate
            // set.
            final Contact2 contact = contactLoader.getContact(userUri);
            if (contact.exists == TriState.YES) {
                final Result<AvatarContent> result = contactLoader.getAvatar(contact);
                callerAvatar.setContent(result.get());
                callerAvatar.setLimitedLengthAnimation(true);
                displayNameView.setText(MessageFormatter.rawDisplayName(contact));
                // For example, the title becomes the voice label, a space and the contact's raw
                // display name.
                setTitle(getString(R.string.incoming_call_type_voice) + " " + MessageFormatter.rawDisplayName(contact));

                final CallManager calls = CallManager.getInstance(IncomingCallActivity.this);
                // The unprotected check wins if both report true; if neither does, the icon is
                // left untouched. Only the protected branch overwrites the call type text,
                // replacing the voice or video label set in onCreate.
                if (calls.isUnprotectedCall()) {
                    secureStateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_voice_unlocked));
                    secureStateIcon.setVisibility(View.VISIBLE);
                } else if (calls.isProtectedCall()) {
                    secureStateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_locker_header));
                    secureStateIcon.setVisibility(View.VISIBLE);
                    callTypeText.setText(R.string.incoming_call_type_protected_voice);
                }
            }
        }
    };

    /**
     * <p>Closes the screen once the call manager no longer reports a call in progress.
     */
    private final BackgroundTask timeoutTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() {
            // While resumed, a call manager that reports no active call leads into the listener's
            // end path, passing false and 0, which onCallEnded ignores.
            if (!CallManager.getInstance(IncomingCallActivity.this).isCallActive()) {
                callStateListener.onCallEnded(false, 0);
            }
        }
    };

    /**
     * Only onCallEnded acts; the connect, media and update events do nothing on this screen.
     */
    private final CallManager.CallStateListener callStateListener = new CallManager.CallStateListener() {

        @Override
        public void onCallEnded(boolean isVideoCall, int remoteUserCount) {
            // Call has ended
            stopRingback();
            // finish leads to onDestroy, which calls stopRingback again; that second call finds
            // null fields and does nothing.
            finish();
        }

        @Override
        public void onCallConnected() {
        }

        @Override
        public void onMediaStarted() {
        }

        @Override
        public void onMediaStopped() {
        }

        @Override
        public void onCallUpdated() {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CallManager callManager = CallManager.getInstance(this);
        // The listener is registered before the state check, so the removeListener in onDestroy
        // still has a matching add when the activity finishes right away.
        callManager.addListener(callStateListener);
        // State 1: the call is still ringing
        if (callManager.getState() != 1) {
            // Here no layout is set and no task or sound has started; onDestroy's stopRingback
            // then sees only null fields.
            AppLogger.logInfo("IncomingCallActivity: callManager.getState=" + callManager.getState());
            finish();
            return;
        }

        // These flags turn the screen on and show it over the lock screen. FLAG_DISMISS_KEYGUARD
        // dismisses only a non-secure keyguard, which is why answerCall still checks whether input
        // is restricted.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        contactLoader = Alaska.getMainModel();

        userUri = getIntent().getStringExtra(KEY_USERURI);

        // Fall back to the saved state if the intent has no URI
        if (userUri == null && savedInstanceState != null) {
            userUri = savedInstanceState.getString(KEY_USERURI);
        }
        // A null or empty URI fails the check and onCreate returns before any layout is set, so
        // every view field stays null.
        if (UiUtils.checkFailed(this, userUri != null && !userUri.isEmpty(), "No URI specified in Intent")) {
            return;
        }
        
        setContentView(R.layout.activity_incoming_call);
        displayNameView = (InlineImageTextView) findViewById(R.id.incomingCallDisplayName);
        callTypeText =(TextView) findViewById(R.id.incomingCallTypeText);
        muteButton = (ImageButton) findViewById(R.id.muteButton);
        callerAvatar = (AvatarView) findViewById(R.id.incomingCallerAvatar);
        secureStateIcon =(ImageView) findViewById(R.id.incomingCallSecureState);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mute();
            }
        });

        // The views are new after recreation, so calling mute again restores the disabled,
        // activated button and the manager flag.
        muted = savedInstanceState != null ? savedInstanceState.getBoolean(KEY_MUTED, false) : false;

        if (muted) {
            mute();
        }

        // Both accept buttons set acceptWithVideo before calling answerCall; they differ only in
        // that value.
        findViewById(R.id.acceptCallButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                acceptWithVideo = false;
                answerCall();
            }
        });

        final FloatingActionButton acceptCallWithVideoButton = (FloatingActionButton) findViewById(R.id.acceptCallWithVideoButton);
        acceptCallWithVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                acceptWithVideo = true;
                answerCall();
            }
        });
        
        findViewById(R.id.ignoreCallButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("Call rejected, user pressed hangup.", IncomingCallActivity.class);
                rejectCall();
            }
        });

        // Prefill the title with voice. uiUpdateTask replaces it with the display name
        // when available
        setTitle(getString(R.string.incoming_call_type_voice));
        // The video accept button is made visible only for calls flagged with video; otherwise it
        // keeps its visibility from the layout.
        if (getIntent().getBooleanExtra("com.welbetia.voice.incoming.hasvideo", false)) {
            callTypeText.setText(R.string.incoming_call_type_video);
            callTypeText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_video_call), null, null, null);
            acceptCallWithVideoButton.setVisibility(View.VISIBLE);
        } else {
            callTypeText.setText(R.string.incoming_call_type_voice);
            callTypeText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.incoming_voice_call), null, null, null);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is removed here, matching the add in onCreate, and any ringtone or
        // vibration still running is stopped.
        CallManager.getInstance(this).removeListener(callStateListener);
        stopRingback();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // userUri is null only when onCreate returned early.
        if (userUri != null) {
            outState.putString(KEY_USERURI, userUri);
        }
        outState.putBoolean(KEY_MUTED, muted);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started on every resume and stopped in onPause, so both tasks touch the views only while
        // the screen is in the foreground.
        uiUpdateTask.start();
        timeoutTask.start();
        // This sets the manager's muted flag to match this screen's muted state on every resume.
        CallManager.getInstance(this).ringerMuted = muted;

        // If the screen was muted from saved state, this block never runs, so no sound is started
        // at all.
        if (!ringbackStarted && !muted) {
            ringbackStarted = true;
            AppLogger.logDebugWithClass("startRingback", IncomingCallActivity.class);

            // If we're on Bluetooth mark ringback to play there too
            boolean routedToBluetooth = false;
            final AudioDeviceManager callAudio = AudioDeviceManager.getInstance(this);
            final ArrayList<AudioDeviceManager.AudioDevice> audioRoutes = callAudio.getAvailableDevices();

            // Bluetooth is used only when SCO is available and no wired headset is; a route list
            // holding both leaves the active device unchanged.
            if (audioRoutes.contains(AudioDeviceManager.AudioDevice.BTSCO) && !audioRoutes.contains(AudioDeviceManager.AudioDevice.HEADSET)) {
                AppLogger.logDebugWithClass("Route ringer to bluetooth", IncomingCallActivity.class);
                callAudio.setActiveDevice(AudioDeviceManager.AudioDevice.BTSCO);
                routedToBluetooth = true;
            }

            // The ringer mode is read once, when sound first starts; later changes to the mode
            // have no effect here.
            final int initialRingerMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            // In silent mode there is nothing to silence, so the mute button is disabled.
            if (AudioManager.RINGER_MODE_SILENT == initialRingerMode) {
                // Phone has been silenced, do not play any kind of ringback
                muteButton.setEnabled(false);
            } else if (AudioManager.RINGER_MODE_VIBRATE == initialRingerMode) {
                // Phone is on vibrate, only vibrate for incoming calls
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Without vibrator hardware this behaves like silent mode and disables the mute
                // button.
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(vibratePattern, 0);
                } else {
                    muteButton.setEnabled(false);
                }
            } else {
                // Phone is ringing
                try {
                    ringtonePlayer = new MediaPlayer();
                    // When routed to Bluetooth the player uses the voice-call stream, which the
                    // SCO link carries; otherwise it uses the ring stream.
                    ringtonePlayer.setAudioStreamType(routedToBluetooth ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING);
                    ringtonePlayer.setDataSource(this, Uri.parse(CallManager.ringtoneUri));
                    ringtonePlayer.setLooping(true);
                    ringtonePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            ringtonePlayer.start();
                        }
                    });
                    ringtonePlayer.prepare();
                } catch (Exception e) {
                    AppLogger.logError(e, "Error playing incoming call ringtone");
                    if (ringtonePlayer != null) {
                        ringtonePlayer.release();
                    }
                    ringtonePlayer = null;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AppLogger.logDebug("IncomingCallActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " +
                PermissionUtils.describe(permissions, grantResults));

        // Cleared before anything else, so even an empty result lets onUserLeaveHint reject the
        // call again.
        permissionPending = false;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android delivers empty arrays when the request was interrupted; the request is then
        // dropped without answering or rejecting.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }
        // 20: record audio request
        if (requestCode == 20) {
            if (PermissionUtils.allGranted(grantResults)) {
                final int result = CallManager.getInstance(this).prepareCall();
                if (result == 0) {
                    answerCall();
                } else {
                    UiUtils.showToast(getString(R.string.call_error_unable_to_connect, result));
                }
            } else {
                // warn user,show dialog message, set rejectCall() as callback
                PermissionUtils.showDeniedDialog(this,
                        android.Manifest.permission.RECORD_AUDIO, R.string.rationale_record_audio_denied,
                        20,
                        permissionCancelListener);
            }
        }
        // 23: camera request
        if (requestCode == 23) {
            // When the camera is granted, answerCall rechecks both permissions and accepts the
            // call. A denial shows the rationale dialog, and cancelling it rejects the call
            // through permissionCancelListener.
            if (PermissionUtils.allGranted(grantResults)) {
                answerCall();
            } else {
                // warn user, show dialog message, set rejectCall() as callback
                PermissionUtils.showDeniedDialog(this,
                        android.Manifest.permission.CAMERA, R.string.rationale_camera_denied,
                        23,
                        permissionCancelListener);
            }
        }
    }

    /*
     * Called when we reject permissions from dialog
     */
    PermissionUtils.PermissionCallback2 permissionCancelListener = new PermissionUtils.PermissionCallback2() {
        @Override
        public void onCancel() {
            AppLogger.logDebug("IncomingCallActivity.mOnCancelListener.onCancel:");
            rejectCall();
        }
    };

    @Override
    protected void onPause() {
        // These stops match the starts in onResume, so neither task runs while paused.
        uiUpdateTask.stop();
        timeoutTask.stop();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The volume keys only mute the ringer; the event is consumed even when canceled, so
            // the volume never changes on this screen.
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!event.isCanceled()) {
                    mute();
                }
                return true;
            // This path does not call stopRingback itself; the ringtone stops in onDestroy after
            // finish.
            case KeyEvent.KEYCODE_BACK:
                AppLogger.logGestureEvent("Call rejected, user dismissed activity.", IncomingCallActivity.class);
                CallManager.getInstance(this).rejectCall();
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /*
     * Reject the call if the user leaves the screen, unless a permission
     * request is pending or the call was answered
     */
    @Override
    public void onUserLeaveHint() {
        // Leaving the screen, for example with the Home button, rejects a ringing call unless a
        // permission dialog caused the leave or the call was already answered.
        if (!permissionPending && !callAnswered) {
           AppLogger.logGestureEvent("Call rejected, onUserLeaveHint", IncomingCallActivity.class);
            rejectCall();
        }
    }

    /**
     * Muting is one-way: sound stops, and the button is disabled and shown as activated, so it
     * cannot be pressed again.
     */
    private void mute() {
        muted = true;
        AppLogger.logDebugWithClass("muteRingback", IncomingCallActivity.class);
        // Disable further actions while we stop the ringback and switch the icon
        stopRingback();
        muteButton.setEnabled(false);
        muteButton.setActivated(true);
        CallManager.getInstance(this).ringerMuted = true;
    }

    /**
     * Can be called any number of times; once both fields are null it does nothing. The player is
     * reset before release, and both fields are cleared even if they were already null.
     */
    private void stopRingback() {
        if (ringtonePlayer != null) {
            AppLogger.logDebugWithClass("stopRingback", IncomingCallActivity.class);
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            ringtonePlayer.reset();
            ringtonePlayer.release();
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
        ringtonePlayer = null;
        vibrator = null;
    }

    /**
     * The microphone is checked first, and the camera only once the microphone is granted and
     * video was chosen. A video answer that starts with neither permission therefore takes two
     * rounds, code 20 and then code 23.
     */
    private void requestCallPermissions() {
        AppLogger.logGestureEvent("onCallAccepted", IncomingCallActivity.class);
        // checkOrRequestPermission returning false means a request or rationale is now showing, so
        // permissionPending stops onUserLeaveHint from rejecting meanwhile.
        if (!PermissionUtils.checkOrRequestPermission(this, android.Manifest.permission.RECORD_AUDIO,
                20,
                R.string.rationale_record_audio, permissionCancelListener)) {
            permissionPending = true;
        } else if (acceptWithVideo && !PermissionUtils.checkOrRequestPermission(this, android.Manifest.permission.CAMERA,
                23,
                R.string.rationale_camera, permissionCancelListener)) {
            permissionPending = true;
        }
    }
    /**
     * There are three paths: accept at once when permissions are present, ask the user to unlock
     * when the keyguard restricts input, or otherwise request the permissions.
     */
    private void answerCall() {

        boolean permissionsAlreadyGranted = PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO);
        // For a voice answer, !acceptWithVideo is true, so only the microphone counts. For video,
        // both the microphone and the camera must be granted.
        permissionsAlreadyGranted &= !acceptWithVideo ||
                PermissionUtils.hasPermission(this, Manifest.permission.CAMERA);

        if (permissionsAlreadyGranted) {
            callAnswered = true;
            stopRingback();

            // The call intent is sent only when acceptCall reports success, but the screen
            // finishes either way.
            if (CallManager.getInstance(this).acceptCall(acceptWithVideo)) {
                try {
                    CallIntentFactory.create(this, userUri).send();
                } catch (PendingIntent.CanceledException e) {
                    AppLogger.logError(e);
                }
            }

            finish();

        } else if (((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {

            // The microphone is checked first. If it is granted, the camera must be the missing
            // permission, so the video unlock message is shown.
            if (!PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO))
            {
                AppLogger.logInfoWithClass("Microphone permission required, device locked.", IncomingCallActivity.class);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog);
                builder.setMessage(R.string.unlock_for_microphone_permission);
                builder.setPositiveButton(R.string.unlock_for_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCallPermissions();
                    }

                });
                // Cancel only dismisses the dialog, and the call keeps ringing.
                builder.setNegativeButton(R.string.cancel, null);
                builder.getContext();
                builder.show();
            }
            else {
                AppLogger.logInfoWithClass("Camera permission required, device locked.", IncomingCallActivity.class);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog);
                builder.setMessage(R.string.unlock_to_start_video_call);
                builder.setPositiveButton(R.string.unlock_for_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCallPermissions();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.getContext();
                builder.show();
            }
        } else {
            // With the device unlocked, the permissions are requested straight away.
            requestCallPermissions();
        }
    }

    /**
     * Used by the hang-up button, by cancelled permission dialogs and by onUserLeaveHint. The
     * sound stops before the manager rejects the call and the screen closes.
     */
    private void rejectCall() {
        AppLogger.logGestureEvent("onCallRejected", IncomingCallActivity.class);
        stopRingback();
        CallManager.getInstance(this).rejectCall();
        finish();
    }
}
