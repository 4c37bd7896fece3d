package com.welbetia.async;

import com.welbetia.util.MainThreadScheduler;

/**
 * Runs its body while active, and again each time something the body read changes (on the
 * scheduler, after the delay); a task overrides {@link #run()}, its body.
 */
public abstract class BackgroundTask extends MonitorBase {

    public BackgroundTask() {
        super();
    }

    public BackgroundTask(byte unused) {
        super();
    }

    public BackgroundTask(String name, MainThreadScheduler scheduler, long delayMillis) {
        super(name, scheduler, delayMillis);
    }

    @Override
    final boolean runBody() throws TaskException {
        run();
        return false;
    }

    /** The body of the task. */
    protected abstract void run() throws TaskException;
}
