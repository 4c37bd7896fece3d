package com.welbetia.call;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.common.base.Optional;
import com.rim.bbm.BbmMediaCallService;
import com.welbetia.model.Contact2;
import com.welbetia.util.ObservableValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one voice/video call of the app: its state, the remote user, and the listeners of the
 * screens that show it. The media call service places the calls; its callback reports back here.
 */
public final class CallManager {

    /** No call. */
    public static final int STATE_IDLE = 0;
    /** An incoming call is ringing. */
    public static final int STATE_RINGING = 1;
    /** An outgoing call was placed and the remote side is called. */
    public static final int STATE_CALLING = 2;
    /** The call was answered and the media is being set up. */
    public static final int STATE_CONNECTING = 3;
    /** Both sides are connected. */
    public static final int STATE_CONNECTED = 4;

    /** Policy of the media call service that disables voice calls. */
    private static final int POLICY_VOICE_DISABLED = 0;
    /** Policy of the media call service that disables video calls. */
    private static final int POLICY_VIDEO_DISABLED = 1;
    /** Error codes of a call that cannot be made, as the screens show them. */
    private static final int ERROR_UNABLE_TO_CONNECT = 7;
    private static final int ERROR_OTHER_PHONE_CALL = 19;

    public static final String ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI.toString();

    /**
     * What a screen hears of the call. Each screen overrides only the events it shows.
     */
    public interface CallStateListener {
        default void onCallStarting() {
        }

        default void onCallConnected() {
        }

        default void onCallUpdated() {
        }

        default void onMediaStarted() {
        }

        default void onMediaStopped() {
        }

        default void onInCallRequested() {
        }

        default void onCallFinished() {
        }

        default void onCallFailed(boolean success, int code) {
        }

        default void onCallEnded(boolean isVideoCall, int remoteUserCount) {
        }
    }

    /**
     * Tells whether the phone itself (the cellular line) has a call, which takes the audio.
     */
    public static final class TelephonyMonitor {
        private final Context context;

        TelephonyMonitor(Context context) {
            this.context = context;
        }

        public boolean isCallActive() {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        }
    }

    /**
     * The callback handed to the media call service: it reports the calls' progress.
     */
    public final class Callback implements BbmMediaCallService.Callbacks {
        public void onIncomingCall(int id, String remoteUri, boolean video, boolean secure) {
            callId = id;
            outgoing = false;
            videoCall = video;
            protectedCall = secure;
            remoteUser.set(remoteUri);
            callState.set(STATE_RINGING);
            for (CallStateListener listener : listeners) {
                listener.onCallUpdated();
            }
            // The ringing screen, with the keys IncomingCallActivity reads.
            android.content.Context app = com.zennonix.app.Alaska.getInstance();
            app.startActivity(new android.content.Intent(app, com.welbetia.ui.voice.activities.IncomingCallActivity.class)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("com.welbetia.voice.incoming.useruri", remoteUri)
                    .putExtra("com.welbetia.voice.incoming.hasvideo", video));
        }

        public void onCallConnected(int id) {
            callState.set(STATE_CONNECTED);
            callStartTime = System.currentTimeMillis();
            for (CallStateListener listener : listeners) {
                listener.onCallConnected();
                listener.onCallUpdated();
            }
        }

        public void onMediaStarted(int id) {
            for (CallStateListener listener : listeners) {
                listener.onMediaStarted();
            }
        }

        public void onMediaStopped(int id) {
            for (CallStateListener listener : listeners) {
                listener.onMediaStopped();
            }
        }

        public void onCallFailed(int id, int code) {
            resetCall();
            for (CallStateListener listener : listeners) {
                listener.onCallFailed(false, code);
            }
        }

        public void onCallEnded(int id, int remoteUserCount) {
            boolean wasVideo = videoCall;
            resetCall();
            for (CallStateListener listener : listeners) {
                listener.onCallEnded(wasVideo, remoteUserCount);
                listener.onCallFinished();
            }
        }
    }

    private static CallManager instance;

    public final Context context;
    public final TelephonyMonitor telephonyMonitor;
    public final ObservableValue<Integer> callState = new ObservableValue<Integer>(STATE_IDLE);
    public final ObservableValue<String> remoteUser = new ObservableValue<String>(null);
    public final Optional<BbmMediaCallService> mediaCallService;
    public int callId;
    public boolean placingCall;
    public boolean ringerMuted;
    public long callStartTime;

    private final List<CallStateListener> listeners = new CopyOnWriteArrayList<CallStateListener>();
    private final Callback callback = new Callback();
    private boolean outgoing;
    private boolean videoCall;
    private boolean protectedCall;
    private boolean muted;
    private boolean keyExchangePending;

    private CallManager(Context context) {
        this.context = context;
        this.telephonyMonitor = new TelephonyMonitor(context);
        this.mediaCallService = Optional.fromNullable(BbmMediaCallService.getInstance());
    }

    public static synchronized CallManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The callback the media call service reports to.
     */
    public static Callback getCallback(Context context) {
        return getInstance(context).callback;
    }

    public void addListener(CallStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallStateListener listener) {
        listeners.remove(listener);
    }

    public int getState() {
        Integer state = callState.get();
        return state == null ? STATE_IDLE : state.intValue();
    }

    public boolean isCallActive() {
        return getState() != STATE_IDLE;
    }

    public boolean isInCall() {
        return getState() != STATE_IDLE || placingCall;
    }

    public boolean hasActiveCall() {
        return getState() == STATE_CONNECTED;
    }

    public String getActiveCallUri() {
        return getState() == STATE_IDLE ? null : remoteUser.get();
    }

    private boolean isCallWith(Contact2 contact) {
        return contact != null && getState() != STATE_IDLE && contact.uri != null
                && contact.uri.equals(remoteUser.get());
    }

    public boolean isCallActiveWith(Contact2 contact) {
        return isCallWith(contact) && getState() != STATE_RINGING;
    }

    public boolean isCallRingingWith(Contact2 contact) {
        return isCallWith(contact) && getState() == STATE_RINGING;
    }

    public boolean isCalling(Contact2 contact) {
        int state = getState();
        return isCallWith(contact) && (state == STATE_CALLING || state == STATE_CONNECTING);
    }

    public boolean isConnected(Contact2 contact) {
        return isCallWith(contact) && getState() == STATE_CONNECTED;
    }

    public boolean isOutgoingCall(Contact2 contact) {
        return isCallWith(contact) && outgoing;
    }

    public boolean isIncomingCall(Contact2 contact) {
        return isCallWith(contact) && !outgoing;
    }

    public boolean isInVoiceCall(Contact2 contact) {
        return isCallActiveWith(contact) && !videoCall;
    }

    public boolean isInVideoCall(Contact2 contact) {
        return isCallActiveWith(contact) && videoCall;
    }

    /**
     * A call the media service placed to a phone number rather than to a messenger user.
     */
    public boolean isInPstnCall(Contact2 contact) {
        String remote = remoteUser.get();
        return isCallWith(contact) && remote != null && remote.startsWith("tel:");
    }

    public boolean isInBbmCall(Contact2 contact) {
        return isCallWith(contact) && !isInPstnCall(contact);
    }

    public boolean isVoiceActive() {
        return getState() == STATE_CONNECTED && !videoCall;
    }

    public boolean isVideoActive() {
        return getState() == STATE_CONNECTED && videoCall;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public boolean isMuted() {
        return muted;
    }

    public long getCallDuration() {
        return getState() == STATE_CONNECTED && callStartTime > 0 ? System.currentTimeMillis() - callStartTime : 0;
    }

    public boolean isSecure() {
        return protectedCall;
    }

    public boolean isProtectedCall() {
        return isCallActive() && protectedCall;
    }

    public boolean isUnprotectedCall() {
        return isCallActive() && !protectedCall;
    }

    public boolean isKeyExchangePending() {
        return keyExchangePending;
    }

    public boolean isAvailable() {
        return mediaCallService.isPresent();
    }

    /**
     * Calls need the media call service and a microphone.
     */
    public boolean isCallingSupported() {
        return isAvailable() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Whether the user may call at all: the media call service's policy can take voice calls away.
     */
    public boolean isEntitled() {
        return isAvailable() && !mediaCallService.get().isPolicyEnabled(POLICY_VOICE_DISABLED);
    }

    public boolean isVoiceCallEnabled() {
        return isCallingSupported() && isEntitled();
    }

    public boolean isVideoCallEnabled() {
        return isVoiceCallEnabled() && !mediaCallService.get().isPolicyEnabled(POLICY_VIDEO_DISABLED)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean canVoiceCall(Contact2 contact) {
        return contact != null && contact.isContact && isVoiceCallEnabled() && !isCallWith(contact) && !isInCall();
    }

    public boolean canVideoCall(Contact2 contact) {
        return canVoiceCall(contact) && isVideoCallEnabled();
    }

    /**
     * Readies the media for a call about to be answered or placed: 0 when ready, else the error
     * code the screens show.
     */
    public int prepareCall() {
        if (!isAvailable()) {
            return ERROR_UNABLE_TO_CONNECT;
        }
        if (telephonyMonitor.isCallActive()) {
            return ERROR_OTHER_PHONE_CALL;
        }
        return 0;
    }

    public boolean acceptCall(boolean withVideo) {
        if (getState() != STATE_RINGING) {
            return false;
        }
        videoCall = withVideo;
        callState.set(STATE_CONNECTING);
        for (CallStateListener listener : listeners) {
            listener.onCallUpdated();
        }
        return true;
    }

    public void rejectCall() {
        boolean wasVideo = videoCall;
        resetCall();
        for (CallStateListener listener : listeners) {
            listener.onCallEnded(wasVideo, 0);
            listener.onCallFinished();
        }
    }

    /**
     * A call was placed by the media call service: the screens hear that it starts.
     */
    public void onCallPlaced(boolean isVideoCall) {
        outgoing = true;
        videoCall = isVideoCall;
        for (CallStateListener listener : listeners) {
            listener.onCallStarting();
            listener.onInCallRequested();
        }
    }

    public void resetCall() {
        callState.set(STATE_IDLE);
        remoteUser.set(null);
        callId = 0;
        placingCall = false;
        outgoing = false;
        videoCall = false;
        protectedCall = false;
        muted = false;
        keyExchangePending = false;
        callStartTime = 0;
    }

    // ---- The names the chat header's task reads the call by
}
