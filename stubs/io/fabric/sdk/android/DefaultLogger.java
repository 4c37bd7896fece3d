// Stand-in for Fabric's DefaultLogger (io.fabric.sdk.android), which Maven Central does not serve:
// it only keeps the log level it was given (Log.INFO by default).
package io.fabric.sdk.android;

import android.util.Log;

public class DefaultLogger implements Logger {
    public final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    public DefaultLogger() {
        this(Log.INFO);
    }
}
