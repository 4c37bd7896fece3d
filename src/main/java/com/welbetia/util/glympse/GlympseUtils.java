package com.welbetia.util.glympse;

import com.glympse.android.a.af;
import com.glympse.android.a.al;

/**
 * Helpers on the Glympse platform's users and tickets.
 */
public final class GlympseUtils {

    private GlympseUtils() {
    }

    /** How long (ms) the user's active ticket still runs; 0 without one or once it ended. */
    public static long getRemainingTime(al user) {
        af ticket = user == null ? null : user.f();
        if (ticket == null) {
            return 0L;
        }
        return Math.max(0L, ticket.expireTime - System.currentTimeMillis());
    }
}
