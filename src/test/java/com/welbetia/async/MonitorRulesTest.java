/*
 * Checks the change-tracking runtime: tasks and loaders record which ObservableValues they read,
 * then rerun or recompute when one of those values changes. Task reruns are queued on the main
 * looper, so tests call idle() after setting values. Loaders recompute and notify during set
 * itself. Preconditions.collect is the step that gathers the sources read inside a body.
 */
package com.welbetia.async;

import android.os.Looper;

import com.welbetia.util.ObservableValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MonitorRulesTest {

    /**
     * Runs all pending main-looper work, which is where task reruns wait.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void taskRunnerRunsAgainOnChangeUntilTrue() {
        final ObservableValue<Integer> value = new ObservableValue<>(0);
        final List<Integer> seen = new ArrayList<>();
        // run executes the task at once (seen gets 0), then reruns it after each change to a value
        // it read, until it returns true.
        TaskRunner runner = TaskRunner.run(new Task2() {
            @Override
            public boolean run() {
                seen.add(value.get());
                return value.get() >= 2;
            }
        });
        assertTrue(runner.active);
        value.set(1);
        // An equal value is not a change, so only one rerun with 1 follows.
        value.set(1); // equal value: no change
        idle();
        value.set(2);
        idle();
        // Returning true at 2 ended the runner, so setting 3 does not rerun it and leaves no
        // listener on value.
        assertFalse(runner.active);
        value.set(3);
        idle();
        assertEquals(java.util.Arrays.asList(0, 1, 2), seen);
        assertFalse(value.hasListeners());
    }

    @Test
    public void backgroundTaskFollowsWhatItReadLastAndStopsWhenDisposed() {
        final ObservableValue<Boolean> useA = new ObservableValue<>(true);
        final ObservableValue<String> a = new ObservableValue<>("a");
        final ObservableValue<String> b = new ObservableValue<>("b");
        final List<String> seen = new ArrayList<>();
        // Each run's reads replace the previous run's, so the task follows only what it read last.
        BackgroundTask task = new BackgroundTask((byte) 0) {
            @Override
            protected void run() {
                seen.add(useA.get() ? a.get() : b.get());
            }
        };
        task.start();
        b.set("b1"); // not read yet
        idle();
        // This rerun reads useA and b, so a stops being tracked from here on.
        useA.set(false);
        idle();
        a.set("a2"); // no longer read
        b.set("b2");
        idle();
        // After stop, changing b triggers no run, which leaves seen as a, b1, b2.
        task.stop();
        b.set("b3");
        idle();
        assertEquals(java.util.Arrays.asList("a", "b1", "b2"), seen);
    }

    @Test
    public void taskExceptionWaitsForAChangeOfWhatWasRead() {
        final ObservableValue<String> value = new ObservableValue<>("");
        final List<String> seen = new ArrayList<>();
        TaskRunner.run(new Task2() {
            @Override
            public boolean run() {
                String v = value.get();
                if (v.isEmpty()) {
                    // Throwing TaskException ends the run without finishing it; the runner keeps
                    // the read of value made before the throw and reruns when value changes.
                    throw new TaskException("pending");
                }
                seen.add(v);
                return true;
            }
        });
        value.set("ready");
        idle();
        assertEquals(java.util.Collections.singletonList("ready"), seen);
    }

    @Test
    public void loaderCachesAndTellsObserversOnlyOfChangedValues() {
        final ObservableValue<Integer> source = new ObservableValue<>(3);
        final int[] computations = {0};
        final int[] notifications = {0};
        // The loader caches compute's result until a source it read changes, then recomputes
        // during set and tells listeners only if the result differs.
        Loader<Boolean> isOdd = new Loader<Boolean>() {
            @Override
            protected Boolean compute() {
                computations[0]++;
                return source.get() % 2 == 1;
            }
        };
        isOdd.addListener(new ChangeListener() {
            @Override
            public void onChange() {
                notifications[0]++;
            }
        });
        assertTrue(isOdd.get());
        assertTrue(isOdd.get());
        assertEquals(1, computations[0]);
        source.set(5); // still odd: recomputed, not told
        assertEquals(0, notifications[0]);
        // 6 flips the result to false, which is a change, so exactly one notification follows.
        source.set(6);
        assertEquals(1, notifications[0]);
        assertFalse(isOdd.get());
        // With alwaysNotify set, a recomputation notifies even when the result stays false, as for
        // 8 after 6.
        isOdd.alwaysNotify = true;
        source.set(8);
        assertEquals(2, notifications[0]);
        // After dispose, changes to the source no longer reach the listener.
        isOdd.dispose();
        source.set(9);
        assertEquals(2, notifications[0]);
    }

    @Test
    public void loaderReadInsideTaskMakesTaskFollowItsSources() {
        final ObservableValue<String> name = new ObservableValue<>("x");
        final Loader<Integer> length = new Loader<Integer>((byte) 0) {
            @Override
            protected Integer compute() {
                return name.get().length();
            }
        };
        final List<Integer> seen = new ArrayList<>();
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void run() {
                // Reading the loader inside the task makes the task depend on name through it, so
                // setting name to xyz reruns the task, which then sees 3.
                seen.add(length.get());
            }
        };
        task.start();
        name.set("xyz");
        idle();
        task.stop();
        assertEquals(java.util.Arrays.asList(1, 3), seen);
    }

    @Test
    public void collectReturnsEachSourceOnceAndNestedReadsStayInner() {
        final ObservableValue<Integer> outer = new ObservableValue<>(1);
        final ObservableValue<Integer> inner = new ObservableValue<>(2);
        final List<ChangeSource> innerSources = new ArrayList<>();
        // collect runs the body and returns each source it read once, even when read twice; reads
        // inside a nested collect go only to the inner list.
        List<ChangeSource> sources = Preconditions.collect(new Preconditions.Body() {
            @Override
            public void run() {
                outer.get();
                outer.get();
                innerSources.addAll(Preconditions.collect(new Preconditions.Body() {
                    @Override
                    public void run() {
                        inner.get();
                    }
                }));
            }
        });
        assertEquals(java.util.Collections.<ChangeSource>singletonList(outer), sources);
        assertEquals(java.util.Collections.<ChangeSource>singletonList(inner), innerSources);
    }
}
