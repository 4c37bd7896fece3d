/*
 * Checks that events and the visit are stored, read back and marked sent through a PlentyCore
 * singleton created anew for each test. Inserts return futures of event uuids, and reads and
 * sent-marks run as tasks on the shared db executor, whose futures the test waits on so each step
 * sees the one before. Events inserted in the same run share one visit, and marking an event sent
 * removes it from what later loads return.
 */
package com.jalsafen.plentycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalsafen.plentycore.executor.PlentyExecutors;
import com.jalsafen.plentycore.storage.Event;
import com.jalsafen.plentycore.storage.Visit;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The store alone: a plain Application, not the app's start.
@Config(application = Application.class)
public class PlentyCoreTest {
    /**
     * The store under test, on this test's application.
     */
    private PlentyCore core;

    @Before
    public void setUp() throws Exception {
        // A new store on this test's application, not the one an earlier test made.
        Field instance = PlentyCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        core = PlentyCore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventsAreStoredUnderOneVisitUntilMarkedSent() throws Exception {
        // insertEvent gives a future of the new event's uuid, which is later matched against
        // loaded events.
        String first = core.insertEvent("VIDEO::START", "{\"video_id\":7}").get();
        String second = core.insertEvent("VIDEO::PAUSE", "{\"video_id\":7}").get();

        // LoadEventsTask loads at most the given number of events; 5 is more than the two
        // inserted, so both come back, oldest first.
        List<Event> events = PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, 5)).get();
        assertEquals(2, events.size());
        assertEquals(first, events.get(0).uuid);
        assertEquals("VIDEO::PAUSE", events.get(1).eventName);
        assertEquals("{\"video_id\":7}", events.get(1).json);
        // No user is set in this test, so events are stored with a null user id.
        assertNull(events.get(0).userId);
        assertTrue(events.get(0).time != null);
        assertEquals(events.get(0).visitId, events.get(1).visitId);
        // A single-event load returns the second event inserted.
        assertEquals(second, PlentyExecutors.dbExecutor.submit(new LoadEventTask(core)).get().uuid);
        // With a limit of 1 only one event comes back even though two are stored.
        assertEquals(1, PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, 1)).get().size());

        Visit visit = core.getVisit().get();
        assertEquals(events.get(0).visitId, visit.id);
        assertEquals(events.get(0).visitorId, visit.visitorId);
        // The visit starts active and not yet sent; VisitSentTask flips only the sent flag.
        assertTrue(visit.active);
        assertFalse(visit.alreadySent);
        PlentyExecutors.dbExecutor.submit(new VisitSentTask(core)).get();
        assertTrue(core.getVisit().get().alreadySent);

        // Marking the first event sent leaves only the second in what a load returns.
        PlentyExecutors.dbExecutor.submit(new EventSentTask(core, events.get(0))).get();
        List<Event> left = PlentyExecutors.dbExecutor.submit(new LoadEventsTask(core, 5)).get();
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).uuid);
    }
}
