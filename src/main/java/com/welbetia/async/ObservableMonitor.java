package com.welbetia.async;

/**
 * A {@link BackgroundTask} under the name some callers give it.
 */
public abstract class ObservableMonitor extends BackgroundTask {

    public ObservableMonitor() {
        super();
    }

    public ObservableMonitor(byte unused) {
        super(unused);
    }
}
