/*
 * Wraps a native stack behind static methods and keeps its lifecycle state in static fields. start
 * stores the context, registers broadcast receivers and wake locks, then calls the native start,
 * undoing the setup if that returns false. stop tears the same pieces down before the native stop.
 * start, stop and isStarted are synchronized on the class, so they guard mStarted together.
 * Connection status is read by having native code fill a ConnectionStatus object. Status changes
 * come in through onConnectionStatusChanged and are posted through mHandler to the registered
 * delegate.
 */
package com.zennonix.ap;

import android.content.Context;
import android.os.Handler;

/**
 * Java interface to Java platform API.
 */
public class Platform {

    /**
     * Operations specific to Android and MSDP AP
     */

    private static Context mContext;
    /**
     * Created on the first getInstance call. Every other member is static and never touches this
     * instance.
     */
    private static Platform mInstance;
    /**
     * Set only from the native start result and cleared in stop. A second start or stop without
     * the opposite call in between only logs a warning.
     */
    private static boolean mStarted = false;

    private Platform() {

    }

    public static Platform getInstance() {
        if (mInstance == null) {
            mInstance = new Platform();
        }
        return mInstance;
    }

    public static final int MSDP_STATUS_DISCONNECTED = -1;
    public static final int MSDP_STATUS_CONNECTED = 0;
    public static final int MSDP_STATUS_UNKNOWN = 1;

    /**
     * Maps the three status codes to display names. Any other value keeps the lowercase default,
     * so 5 gives "unknown" while MSDP_STATUS_UNKNOWN gives "Unknown".
     */
    public static String connectionStatusToString(int status) {
        String statusString = "unknown";
        if (status == MSDP_STATUS_DISCONNECTED) {
            statusString = "Disconnected";
        } else if (status == MSDP_STATUS_CONNECTED) {
            statusString = "Connected";
        } else if (status == MSDP_STATUS_UNKNOWN) {
            statusString = "Unknown";
        }
        return statusString;
    }

    /**
     * Failure reasons carried in ConnectionStatus.reason. Zero means no failure and each negative
     * value names a cause.
     */
    public static final int MSDP_NO_FAILURE = 0;
    public static final int MSDP_MESSAGE_TIMEOUT = -1;
    public static final int MSDP_NETWORK_DOWN = -2;
    public static final int MSDP_NOT_WHITELISTED = -3;
    public static final int MSDP_NO_IDS_TOKEN = -4;
    public static final int MSDP_CERT_EXPIRED = -5;

    /**
     * Returns the context stored by the most recent start call, or null before any start.
     * PlatformAlarmManager reads its context from here.
     */
    public static Context getContext() {
        return mContext;
    }


    /**
     * Start native stack.
     *
     * @return If MSDP was successfully started
     */
    public static synchronized boolean start(Context context, String appId, String appToken, String pushService, String bundleId) {
        boolean didStart = false;
        // The context is replaced on every call, including a repeated call that does nothing else,
        // so later unregistering and alarm calls use the newest context.
        mContext = context;
        if (!mStarted) {
            // Receivers and wake locks are set up before the native start. If it returns false
            // they are removed again, so a failed start leaves mStarted false and nothing
            // registered.
            PlatformAlarmManager.registerBroadcastReceivers(mContext);
            PlatformWakeLock.initializeLocks(mContext);
            didStart = msdp_start(appId, appToken, pushService, bundleId);
            mStarted = didStart;
            if (!didStart) {
                PlatformWakeLock.destroyAllWakelocks();
                PlatformAlarmManager.unregisterBroadcastReceivers(mContext);
            }
        } else {
            Ln.w("start: being started again without being stopped");
        }
        return didStart;
    }

    /**
     * Indicates is AP is started
     *
     * @return True if started
     */
    public static synchronized boolean isStarted() {
        return mStarted;
    }

    public static ConnectionStatus getConnectionStatus() {
        // The holder starts at MSDP_STATUS_UNKNOWN and MSDP_NO_FAILURE before
        // get_connection_status fills it in place.
        ConnectionStatus status = new ConnectionStatus();
        get_connection_status(status);
        Ln.d("getConnectionStatus status -> " + status.status);
        return status;
    }

    static public final class ConnectionStatus {
        public int status = MSDP_STATUS_UNKNOWN;
        public int reason = MSDP_NO_FAILURE;
    }

    public static native void setPushToken(String pushToken);
    public static native void set_network_interface(String ip4, String ip6, String uuid);
    public static native void set_network_interface_with_details(String ip4, String ip6, String uuid, String mtu, String dns);
    public static native int getPublicIp(PublicIpCallback callback);

    static public interface PublicIpCallback {
        public void onComplete(String response);
    }

    public static native void handlePushNotification(String notificationPayload);
    private static native boolean msdp_start(String appId, String appToken, String pushService, String bundleId);
    private static native void msdp_stop();
    private static native void get_connection_status(final ConnectionStatus connStatus);

    static public interface PlatformDelegate {
        public abstract void connectionStatusChanged(final ConnectionStatus newStatus);
    }

    /**
     * Created when the class is initialized, so delegate callbacks run on the Looper of whichever
     * thread first loaded Platform.
     */
    final static Handler mHandler = new Handler();
    private static Platform.PlatformDelegate mPlatformDelegate = null;

    public static void setPlatformDelegate(Platform.PlatformDelegate delegate) {
        mPlatformDelegate = delegate;
    }

    public synchronized static void stop() {
        // Teardown order is wake locks, then the keep-alive alarm, then receivers. mStarted is
        // cleared before the native stop is called.
        if (mStarted) {
            PlatformWakeLock.destroyAllWakelocks();

            // stop scheduled timer on stack shutdown
            Ln.i("Cancelling timer because platform is being shutdown");
            PlatformAlarmManager.cancelKeepAliveAlarm();
            PlatformAlarmManager.unregisterBroadcastReceivers(mContext);
            mStarted = false;
            msdp_stop();
        } else {
            Ln.w("stop: being stopped before we were started");
        }
    }

    private static native void set_process_state(int processState);
    public static final int PROCESS_STATE_INACTIVE = 0;
    public static final int PROCESS_STATE_INACTIVE_NO_NETWORK = 1;
    public static final int PROCESS_STATE_ACTIVE = 2;

    public static void setProcessState(int processState) {
        // Ignored until start has stored a context. Any state other than inactive goes straight to
        // native code.
        if (mContext != null) {
            boolean isNativeProcessInactive = (processState == PROCESS_STATE_INACTIVE);
            if (!isNativeProcessInactive) {
                set_process_state(processState);
            } else { //Process state is inactive
                boolean isDozeMode = PlatformAlarmManager.isPowerSaveModeActive() || PlatformAlarmManager.isDozeModeActive();
                // Inactive becomes INACTIVE_NO_NETWORK when power save blocks the active network
                // or doze is on. For example, screen off during doze sends 1 rather than 0.
                int platformProcessState = isDozeMode ? PROCESS_STATE_INACTIVE_NO_NETWORK : PROCESS_STATE_INACTIVE;
                set_process_state(platformProcessState);
            }
        }
    }

    public static final int UNKNOWN_CAPABILITY = 0;
    public static final int VOICE_CAPABILITY = 1;
    public static final int VIDEO_CAPABILITY = 2;

    /**
     * Called when the status of the connection to the MSDP service changes.
     *
     * @param status numeric value of connected status of @ConnectionStatus
     * @param reason numeric value of connected status of @Reason
     */
    public static void onConnectionStatusChanged(int status, int reason) {

        // With no delegate nothing is posted. The delegate is read again inside run because it may
        // be replaced or cleared between posting and running.
        if (mPlatformDelegate == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final ConnectionStatus connectionStatus = new ConnectionStatus();
                connectionStatus.status = status;
                connectionStatus.reason = reason;
                final Platform.PlatformDelegate delegate = mPlatformDelegate;
                if (delegate != null) {
                    delegate.connectionStatusChanged(connectionStatus);
                }
            }
        });
    }
}
