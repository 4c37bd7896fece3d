/*
 * Watches the public Pictures/Screenshots directory with one shared FileObserver and tells every
 * registered Listener on the main thread when a file written there is closed. The first register
 * call creates and starts the observer, and the unregister call that empties the listener set
 * stops it and drops it. All three static methods lock on the class, so the listener set and the
 * observer field change together.
 */
package com.welbetia.util;

import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells its listeners (on the main thread) when a screenshot is saved: a file appears in the
 * device's screenshots directory. It watches only while a listener is registered.
 */
public final class ScreenshotDetector {

    /** Told when a screenshot was taken. */
    public abstract static class Listener {
        public abstract void onScreenshot();
    }

    /**
     * The set keeps insertion order, so listeners are told in the order they registered.
     * Registering the same listener twice keeps a single entry.
     */
    private static final Set<Listener> LISTENERS = new LinkedHashSet<Listener>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static FileObserver observer;

    private ScreenshotDetector() {
    }

    static File screenshotsDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
    }

    public static synchronized void register(Listener listener) {
        LISTENERS.add(listener);
        if (observer == null) {
            // CLOSE_WRITE fires only after a writer closes its file, so a screenshot is reported
            // once it is fully written.
            observer = new FileObserver(screenshotsDirectory().getAbsolutePath(), FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String path) {
                    // A null path means the event concerns the watched directory itself, not a
                    // file in it, so it is ignored.
                    if (path != null) {
                        // onEvent runs on the observer's own thread, so the notification is posted
                        // to the main looper.
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyListeners();
                            }
                        });
                    }
                }
            };
            observer.startWatching();
        }
    }

    static synchronized void notifyListeners() {
        // Looping over a copy lets a listener unregister itself during the callback, since the
        // class lock is reentrant, without disturbing the iteration.
        for (Listener listener : new LinkedHashSet<Listener>(LISTENERS)) {
            listener.onScreenshot();
        }
    }

    public static synchronized void unregister(Listener listener) {
        LISTENERS.remove(listener);
        if (LISTENERS.isEmpty() && observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }
}
