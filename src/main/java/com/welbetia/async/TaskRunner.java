package com.welbetia.async;

import com.welbetia.util.MainThreadScheduler;

/**
 * Runs its condition, and again each time something the condition read changes, until the
 * condition returns true; then it stops. The code names the condition in several ways: a runner
 * overrides one of them (the chain below reaches it from {@link #runUntilTrue()}).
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

    protected boolean runUntilTrue() throws TaskException {
        return attempt();
    }

    protected boolean attempt() throws TaskException {
        return process();
    }

    protected boolean process() throws TaskException {
        return doWork();
    }

    protected boolean doWork() throws TaskException {
        return runTask();
    }

    protected boolean runTask() throws TaskException {
        return doRun();
    }

    protected boolean doRun() throws TaskException {
        return runUntilDone();
    }

    protected boolean runUntilDone() throws TaskException {
        return tryRun();
    }

    protected boolean tryRun() throws TaskException {
        return execute();
    }

    protected boolean execute() throws TaskException {
        return runInBackground();
    }

    protected boolean runInBackground() throws TaskException {
        return poll();
    }

    protected boolean poll() throws TaskException {
        return run();
    }

    protected boolean run() throws TaskException {
        return performTask();
    }

    protected boolean performTask() throws TaskException {
        return doInBackground();
    }

    protected boolean doInBackground() throws TaskException {
        return pollJoinState();
    }

    protected boolean pollJoinState() throws TaskException {
        return runCheck();
    }

    protected boolean runCheck() throws TaskException {
        return step();
    }

    protected boolean step() throws TaskException {
        return runOnce();
    }

    protected boolean runOnce() throws TaskException {
        return true;
    }

    /** Starts the runner: runs the condition now and again on changes until it returns true. */
    public void activate() {
        activateMonitor();
    }

    public void start() {
        activate();
    }

    /** Stops the runner; it doesn't run again unless activated again. */
    public void dispose() {
        disposeMonitor();
    }

    public void stop() {
        dispose();
    }

    public void cancel() {
        dispose();
    }

    public void deactivate() {
        dispose();
    }

    /** Runs the condition again later, on the scheduler, if the runner is active. */
    public void schedule() {
        markDirty();
    }

    /** Wraps task in a runner and starts it. */
    public static TaskRunner run(final Task2 task) {
        TaskRunner runner = new TaskRunner() {
            @Override
            protected boolean runUntilTrue() throws TaskException {
                return task.run();
            }
        };
        runner.activate();
        return runner;
    }

    public static TaskRunner execute(Task2 task) {
        return run(task);
    }

    public static TaskRunner submit(Task2 task) {
        return run(task);
    }

    public static TaskRunner schedule(Task2 task) {
        return run(task);
    }

    public static TaskRunner runTask(Task2 task) {
        return run(task);
    }

    public static TaskRunner start(Task2 task) {
        return run(task);
    }

    public static TaskRunner runUntilDone(Task2 task) {
        return run(task);
    }

    public static TaskRunner post(Task2 task) {
        return run(task);
    }

    /** Starts runner. */
    public static TaskRunner schedule(TaskRunner runner) {
        runner.activate();
        return runner;
    }
}
