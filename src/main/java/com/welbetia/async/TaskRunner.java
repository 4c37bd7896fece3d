package com.welbetia.async;

import com.welbetia.util.MainThreadScheduler;

/**
 * Runs its condition, and again each time something the condition read changes, until the
 * condition ({@link #runUntilTrue()}) returns true; then it stops.
 */
public abstract class TaskRunner extends MonitorBase {

    public TaskRunner() {
        super();
    }

    public TaskRunner(byte unused) {
        super();
    }

    public TaskRunner(String name, MainThreadScheduler scheduler, long delayMillis) {
        super(name, scheduler, delayMillis);
    }

    @Override
    final boolean runBody() throws TaskException {
        return runUntilTrue();
    }

    /** The condition: returns true once the runner is done (a runner that doesn't override it is done at once). */
    protected boolean runUntilTrue() throws TaskException {
        return true;
    }

    /** Wraps task in a runner and starts it. */
    public static TaskRunner run(final Task2 task) {
        TaskRunner runner = new TaskRunner() {
            @Override
            protected boolean runUntilTrue() throws TaskException {
                return task.run();
            }
        };
        runner.start();
        return runner;
    }

    /** Starts runner. */
    public static TaskRunner schedule(TaskRunner runner) {
        runner.start();
        return runner;
    }
}
