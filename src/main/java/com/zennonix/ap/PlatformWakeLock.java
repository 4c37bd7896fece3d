package com.zennonix.ap;

import android.content.Context;
import android.os.PowerManager;

/**
 * The wake lock the platform layer holds while the messaging core works with the screen off.
 */
final class PlatformWakeLock {

    private static PowerManager.WakeLock lock;

    private PlatformWakeLock() {
    }

    /** Makes the (not yet held) wake lock of the platform. */
    static synchronized void initializeLocks(Context context) {
        if (lock == null) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (manager != null) {
                lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "platform:core");
                lock.setReferenceCounted(false);
            }
        }
    }

    /** Lets go of the wake lock and forgets it. */
    static synchronized void destroyAllWakelocks() {
        if (lock != null) {
            if (lock.isHeld()) {
                lock.release();
            }
            lock = null;
        }
    }
}
