// Stand-in for the native media call service (voice and video calls) of the native core library,
// which is not served by any public repository. It starts and stops with the callbacks the app
// registers, and keeps the settings it is given. A call to a user the messaging core stand-in knows
// is placed and connects: its new id is answered, and the callbacks hear, on the main thread, that
// it connected and its media started. A call to anyone else, or while stopped, cannot connect.
package com.rim.bbm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class BbmMediaCallService {

    /**
     * What the service reports of the calls it placed.
     */
    public interface Callbacks {
        void onCallConnected(int id);

        void onMediaStarted(int id);
    }

    public static final class MakeCallResult {
        public int error;
        public int newCallId;

        public MakeCallResult(int error, int newCallId) {
            this.error = error;
            this.newCallId = newCallId;
        }
    }

    /**
     * Error code of a call that cannot be connected.
     */
    public static final int ERROR_UNABLE_TO_CONNECT = 7;

    private static final BbmMediaCallService instance = new BbmMediaCallService();

    private boolean started;
    private Callbacks callbacks;
    private int lastCallId;
    private final Map<Integer, Boolean> settings = new HashMap<Integer, Boolean>();

    private BbmMediaCallService() {
    }

    public static BbmMediaCallService getInstance() {
        return instance;
    }

    public synchronized boolean start(Callbacks callback, String logDirectory, Context context) {
        callbacks = callback;
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        boolean wasStarted = started;
        started = false;
        return wasStarted;
    }

    public synchronized void setSetting(int setting, boolean value) {
        settings.put(setting, value);
    }

    /**
     * No policy restricts calls here.
     */
    public synchronized boolean isPolicyEnabled(int policy) {
        return false;
    }

    public synchronized MakeCallResult makeCall(String uri, String displayName, boolean video) {
        final Callbacks to = callbacks;
        if (!started || to == null || !BbmCoreService.knowsUser(uri)) {
            return new MakeCallResult(ERROR_UNABLE_TO_CONNECT, 0);
        }
        final int id = ++lastCallId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                to.onCallConnected(id);
                to.onMediaStarted(id);
            }
        });
        return new MakeCallResult(0, id);
    }
}
