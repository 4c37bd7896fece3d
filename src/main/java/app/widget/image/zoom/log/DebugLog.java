package app.widget.image.zoom.log;

import android.util.Log;

/**
 * The log of the zoom and gesture classes.
 */
public final class DebugLog {
    private static final DebugLog INSTANCE = new DebugLog();

    public static DebugLog getInstance() {
        return INSTANCE;
    }

    public int warn(String tag, String message) {
        return Log.w(tag, message);
    }
}
