package com.welbetia.async;

/**
 * A {@link BackgroundTask} under the name some callers give it.
 */
public abstract class StateMonitor extends BackgroundTask {

    public StateMonitor() {
        super();
    }

    public StateMonitor(byte unused) {
        super(unused);
    }
}
