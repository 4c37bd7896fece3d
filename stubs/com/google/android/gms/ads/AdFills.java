// Part of the stand-in for Google Play services ads (com.google.android.gms.ads, not on Maven
// Central): the ad service is not reached, so every request is answered with ERROR_CODE_NO_FILL on
// the main thread unless a test has handed in an ad with supply() (a native ad for AdLoader, any
// object for a banner AdView).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public final class AdFills {
    private static final LinkedList<Object> ads = new LinkedList<>();

    private AdFills() {
    }

    public static synchronized void supply(Object ad) {
        ads.add(ad);
    }

    static synchronized Object next() {
        return ads.poll();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
