/*
 * Checks an adapter that flattens keyed sections into one run of items with a header per section.
 * It reads its sections from a Result and schedules its rebuilds on a MainThreadScheduler.
 * Sections and Scheduler are small implementations that let the test change the sections and run
 * posted work at a moment of its choosing. A burst of source changes leads to a single posted
 * rebuild, and item ids follow item keys, so an item that survives a change keeps its id.
 */
package com.welbetia.ui;

import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.Result;
import com.welbetia.util.MainThreadScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickyGridAdapterTest {

    /** Sections the test changes; each change tells the listeners. */
    static final class Sections implements Result<List<Section<String, String>>> {
        /**
         * Held directly and replaced by set(); get() returns this same list, so whatever was last
         * set is what the adapter reads.
         */
        List<Section<String, String>> value = new ArrayList<>();
        final List<ChangeListener> listeners = new ArrayList<>();

        @Override
        public List<Section<String, String>> get() {
            return value;
        }

        @Override
        public void addListener(ChangeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(ChangeListener listener) {
            listeners.remove(listener);
        }

        void set(List<Section<String, String>> sections) {
            value = sections;
            // Iterates over a copy, so a listener that removes itself during onChange does not
            // disturb the loop over the live list.
            for (ChangeListener listener : new ArrayList<>(listeners)) {
                listener.onChange();
            }
        }
    }

    /** Holds posted runnables until the test runs them. */
    static final class Scheduler implements MainThreadScheduler {
        /**
         * Runnables wait here until the test removes and runs them; nothing runs on its own.
         */
        final List<Runnable> posted = new ArrayList<>();

        @Override
        public void post(Runnable runnable) {
            posted.add(runnable);
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            // The delay is ignored: a delayed runnable is queued exactly like one posted at once.
            posted.add(runnable);
        }

        @Override
        public void cancel(Runnable runnable) {
            posted.remove(runnable);
        }

        @Override
        public void execute(Runnable command) {
            // Queues the command rather than running it, so execute too waits for the test.
            post(command);
        }
    }

    static final class Adapter extends StickyGridAdapter<String, String, String> {
        Adapter(Sections source, Scheduler scheduler) {
            super(RuntimeEnvironment.getApplication(), source, scheduler);
        }

        /**
         * The item itself is its key, so "b2" keeps the same key in the old and new sections.
         */
        @Override
        public String getItemKey(String item) {
            return item;
        }

        @Override
        public void bindItemView(View view, String item) {
        }

        @Override
        public View newItemView(ViewGroup viewGroup, int viewType) {
            return new View(viewGroup.getContext());
        }

        @Override
        public void bindHeaderView(View view, String key) {
        }

        @Override
        public View newHeaderView() {
            return new View(RuntimeEnvironment.getApplication());
        }
    }

    private static Section<String, String> section(String key, String... items) {
        // Copies the items into an ArrayList, so each section owns a list it can change.
        return new Section<>(new ArrayList<>(Arrays.asList(items)), key);
    }

    @Test
    public void sectionsFlattenAndChangesRebuildOnceWithStableIds() {
        Sections source = new Sections();
        source.value = new ArrayList<>(Arrays.asList(section("A", "a1", "a2"), section("B", "b1", "b2", "b3")));
        Scheduler scheduler = new Scheduler();
        Adapter adapter = new Adapter(source, scheduler);

        // Trace: A holds a1, a2 and B holds b1, b2, b3, so there are 5 items under 2 headers,
        // header 1 counts 3, and flat position 2 is b1 (a1, a2, b1).
        assertEquals(5, adapter.getCount());
        assertEquals(2, adapter.getNumHeaders());
        assertEquals(3, adapter.getCountForHeader(1));
        assertEquals("b1", adapter.getItem(2));
        // Position 3 is b2; its id is kept to compare after the rebuild.
        long b2Id = adapter.getItemId(3);

        // A burst of changes posts one rebuild; until it runs the old items stay.
        source.set(new ArrayList<>(Arrays.asList(section("B", "b2", "b4"))));
        source.set(new ArrayList<>(Arrays.asList(section("B", "b2", "b5"))));
        // Two source changes produce one queued runnable, and the count still reads 5 from the old
        // sections.
        assertEquals(1, scheduler.posted.size());
        assertEquals(5, adapter.getCount());

        // Running the rebuild reads the latest source only, so the "b4" list never appears: one
        // section B with b2, b5 gives 2 items and 1 header, and b5 sits at position 1.
        scheduler.posted.remove(0).run();
        assertEquals(2, adapter.getCount());
        assertEquals(1, adapter.getNumHeaders());
        assertEquals("b5", adapter.getItem(1));
        // b2 moved from position 3 to 0 but keeps its id because its key is unchanged.
        assertEquals(b2Id, adapter.getItemId(0));
    }
}
