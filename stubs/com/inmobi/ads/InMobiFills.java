// Part of the stand-in for the InMobi SDK (com.inmobi.ads, not on Maven Central): the ad service is
// not reached, so every request is answered "no fill" on the main thread, unless a test has handed
// in the ad content to serve with supply().
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public final class InMobiFills {
    private static final LinkedList<String> contents = new LinkedList<>();

    private InMobiFills() {
    }

    /** The next request is served with this ad content (a JSON string for native ads). */
    public static synchronized void supply(String adContent) {
        contents.add(adContent);
    }

    static synchronized String next() {
        return contents.poll();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static InMobiAdRequestStatus noFill() {
        return new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL);
    }
}
