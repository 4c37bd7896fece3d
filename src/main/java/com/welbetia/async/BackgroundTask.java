package com.welbetia.async;

import com.welbetia.util.MainThreadScheduler;

/**
 * Runs its body while active, and again each time something the body read changes (on the
 * scheduler, after the delay). The code names the body in several ways: a task overrides one of
 * them (the chain below reaches it from {@link #run()}).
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

    protected void run() throws TaskException {
        execute();
    }

    protected void execute() throws TaskException {
        monitor();
    }

    protected void monitor() throws TaskException {
        compute();
    }

    protected void compute() throws TaskException {
        update();
    }

    protected void update() throws TaskException {
        onRun();
    }

    protected void onRun() throws TaskException {
        doInBackground();
    }

    protected void doInBackground() throws TaskException {
        fetchChannels();
    }

    protected void fetchChannels() throws TaskException {
        fetchVisibleAds();
    }

    protected void fetchVisibleAds() throws TaskException {
        doWork();
    }

    protected void doWork() throws TaskException {
        loadInBackground();
    }

    protected void loadInBackground() throws TaskException {
        perform();
    }

    protected void perform() throws TaskException {
        refresh();
    }

    protected void refresh() throws TaskException {
        runInBackground();
    }

    protected void runInBackground() throws TaskException {
        runTask();
    }

    protected void runTask() throws TaskException {
        updateUi();
    }

    protected void updateUi() throws TaskException {
        updateStickers();
    }

    /** The end of the chain: a task that overrides none of the names does nothing. */
    protected void updateStickers() throws TaskException {
    }

    /** Starts the task: runs the body now and again on each change, until disposed. */
    public void activate() {
        activateMonitor();
    }

    public void start() {
        reset();
    }

    /** Starts the task afresh; subclasses clear what they gathered in the last runs. */
    public void reset() {
        activate();
    }

    public void resume() {
        activate();
    }

    /** Stops the task; it doesn't run again unless activated again. */
    public void dispose() {
        disposeMonitor();
    }

    public void stop() {
        reportViewedAds();
    }

    /** Stops the task; subclasses report what they gathered in their runs first. */
    public void reportViewedAds() {
        dispose();
    }

    public void deactivate() {
        dispose();
    }

    public void cancel() {
        dispose();
    }

    public void pause() {
        dispose();
    }

    public void stopTask() {
        dispose();
    }

    /** Runs the body again later, on the scheduler, if the task is active. */
    public void trigger() {
        markDirty();
    }

    public void schedule() {
        markDirty();
    }
}
