package com.welbetia.async;

import android.util.Log;

import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * What {@link TaskRunner} and {@link BackgroundTask} share: runs a body, records the sources it read
 * and runs it again (on the scheduler) after one of them changes, until it is disposed or, for a
 * {@link TaskRunner}, until the body says it is done.
 */
public abstract class MonitorBase {

    private static final String TAG = "TaskRunner";

    /** Whether the monitor is watching: set by start, cleared by stop. */
    public boolean active;

    /** Whether a source read by the last run changed after it. */
    private boolean stale;

    private final String name;
    private final MainThreadScheduler scheduler;
    private final long delayMillis;
    private List<ChangeSource> sources = new ArrayList<ChangeSource>();
    private boolean posted;
    private boolean inRun;

    private final ChangeListener listener = new ChangeListener() {
        @Override
        public void onChange() {
            trigger();
        }
    };

    private final Runnable rerun = new Runnable() {
        @Override
        public void run() {
            posted = false;
            if (active && stale) {
                runNow();
            }
        }
    };

    MonitorBase() {
        this(null, null, 0L);
    }

    MonitorBase(String name, MainThreadScheduler scheduler, long delayMillis) {
        this.name = name != null ? name : getClass().getName();
        this.scheduler = scheduler;
        this.delayMillis = delayMillis;
    }

    /** Runs the body once; returns true when the monitor is done. */
    abstract boolean runBody() throws TaskException;

    private MainThreadScheduler scheduler() {
        return scheduler != null ? scheduler : HandlerExecutor.getInstance();
    }

    private void setActive(boolean value) {
        active = value;
    }

    /** Starts watching and runs the body now, unless already active. */
    public void start() {
        if (!active) {
            setActive(true);
            runNow();
        }
    }

    /** Stops watching: the body isn't run again until the monitor is started again. */
    public void stop() {
        setActive(false);
        stale = false;
        unsubscribe();
        if (posted) {
            posted = false;
            scheduler().cancel(rerun);
        }
    }

    /** Marks the monitor dirty and posts a run (on the scheduler, after the delay), if it is active. */
    public void trigger() {
        if (!active) {
            return;
        }
        stale = true;
        if (!posted) {
            posted = true;
            scheduler().postDelayed(rerun, delayMillis);
        }
    }

    /** Runs the body now (activating the monitor first if needed). */
    public void runNow() {
        if (!active) {
            setActive(true);
        }
        if (inRun) {
            stale = true;
            return;
        }
        stale = false;
        unsubscribe();
        final boolean[] done = new boolean[1];
        List<ChangeSource> found = new ArrayList<ChangeSource>();
        inRun = true;
        try {
            Preconditions.collect(new Preconditions.Body() {
                @Override
                public void run() throws TaskException {
                    done[0] = runBody();
                }
            }, found);
        } catch (TaskException e) {
            Log.w(TAG, name + " failed, waits for a change: " + e.getMessage());
        } finally {
            inRun = false;
        }
        if (!active) {
            return;
        }
        if (done[0]) {
            stop();
            return;
        }
        sources = found;
        for (ChangeSource source : sources) {
            source.addListener(listener);
        }
        if (stale && !posted) {
            posted = true;
            scheduler().postDelayed(rerun, delayMillis);
        }
    }

    private void unsubscribe() {
        for (ChangeSource source : sources) {
            source.removeListener(listener);
        }
        sources = new ArrayList<ChangeSource>();
    }
}
