/*
 * Stores the given context and start flags in static fields on IDS when run, so the assignment
 * happens on whichever thread runs it; the logs print the flags in hex.
 */
package com.garrobex.ids;

final class SetActivityContextRunnable implements Runnable {
    SetActivityContextRunnable(android.content.Context context, int flags) {
        this.context = context;
        this.flags = flags;
    }

    @Override public final void run() {
        Ln.t("enter IDS.do_setActivityContext startActivityContext=%s startActivityFlags=%x", context, flags);
        try {
            IDS.startActivityContext = context;
            IDS.startActivityFlags = flags;
        } finally {
            Ln.t("exit IDS.do_setActivityContext startActivityContext=%s startActivityFlags=%x", context, flags);
        }
    }

    final android.content.Context context;
    final int flags;
}
