// Stand-in for the native media call service (voice and video calls) of the native core library,
// which is not served by any public repository. It starts and stops, keeps the settings it is
// given, and places no calls: makeCall answers with an error.
package com.rim.bbm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class BbmMediaCallService {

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
    private final Map<Integer, Boolean> settings = new HashMap<Integer, Boolean>();

    private BbmMediaCallService() {
    }

    public static BbmMediaCallService getInstance() {
        return instance;
    }

    public synchronized boolean start(Object callback, String logDirectory, Context context) {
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

    public MakeCallResult makeCall(String uri, String displayName, boolean video) {
        return new MakeCallResult(ERROR_UNABLE_TO_CONNECT, 0);
    }
}
