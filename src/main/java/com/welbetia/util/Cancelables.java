package com.welbetia.util;

public final class Cancelables {
    private Cancelables() {
    }

    /** Cancels the work, if there is any. */
    public static void cancel(Cancelable cancelable) {
        if (cancelable != null) {
            cancelable.cancel();
        }
    }
}
