/*
 * Exercises a group calendar's screens under Robolectric. newEvent goes through the events
 * screen's add button to the add screen, enters a subject and presses Done. It then waits until
 * the group's calendar in the ContactStore holds exactly one item, and returns that item. The
 * other tests build on this event: the list opens a details screen with the event's uri, the
 * details screen shows and saves an edited subject, and adding without a subject keeps the screen
 * open and stores nothing.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static com.welbetia.ui.activities.GroupScreensTest.clickDone;
import static com.welbetia.ui.activities.GroupScreensTest.groupIntent;
import static com.welbetia.ui.activities.GroupScreensTest.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.welbetia.calendar.Appointment;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The screens of a group's calendar: the events, a new event and an event's details.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupEventScreensTest {

    /** Adds an event through GroupEventsActivity's add button; returns the stored event. */
    static Appointment newEvent(final String groupUri, String subject) throws Exception {
        GroupEventsActivity events = AppStart.screen(GroupEventsActivity.class, groupIntent(GroupEventsActivity.class, groupUri)).get();
        events.findViewById(R.id.add_event_button).performClick();
        Activity add = AppStart.next(events);
        assertTrue(add instanceof GroupEventsAddActivity);
        ((EditText) add.findViewById(R.id.subjectField)).setText(subject);
        clickDone(add);
        assertTrue(add.isFinishing());
        // The one-element array lets the anonymous Callable pass the fetched list back out. The
        // wait asks for exactly one item, so the group must have no events before newEvent is
        // called.
        final List<Appointment>[] stored = new List[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                stored[0] = Alaska.getBbidModel().getCalendarItems(groupUri).get();
                return stored[0].size() == 1;
            }
        });
        return stored[0].get(0);
    }

    @Test
    public void groupEventsAddSendsTheEventToTheGroupCalendar() throws Exception {
        String groupUri = newGroup("Hikers");
        // The stored event's title equals the subject typed into the add screen.
        assertEquals("Summit", newEvent(groupUri, "Summit").title);
    }

    @Test
    public void groupEventsListsTheEventsAndOpensOne() throws Exception {
        String groupUri = newGroup("Hikers");
        Appointment event = newEvent(groupUri, "Summit");
        GroupEventsActivity screen = AppStart.screen(GroupEventsActivity.class, groupIntent(GroupEventsActivity.class, groupUri)).get();
        final ListView list = (ListView) screen.findViewById(R.id.events_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // populateItems builds the row views so that performItemClick has a child at position 0.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Activity details = AppStart.next(screen);
        assertTrue(details instanceof GroupEventDetailsActivity);
        // The details screen receives the event's uri in the eventUri extra, the same key the
        // details test passes in directly.
        assertEquals(event.uri, details.getIntent().getStringExtra("eventUri"));
    }

    @Test
    public void groupEventDetailsShowsAndSavesTheEvent() throws Exception {
        final String groupUri = newGroup("Hikers");
        final Appointment event = newEvent(groupUri, "Summit");
        GroupEventDetailsActivity screen = AppStart.screen(GroupEventDetailsActivity.class,
                groupIntent(GroupEventDetailsActivity.class, groupUri).putExtra("eventUri", event.uri)).get();
        EditText subject = (EditText) screen.findViewById(R.id.subjectField);
        assertEquals("Summit", subject.getText().toString());
        subject.setText("Summit at dawn");
        clickDone(screen);
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the store's copy of the event, looked up by its uri and group,
                // carries the edited subject.
                return "Summit at dawn".equals(Alaska.getBbidModel().getEvent(event.uri, groupUri).subject);
            }
        });
    }

    @Test
    public void groupEventsAddWithoutASubjectStaysOpenAndSendsNothing() throws Exception {
        final String groupUri = newGroup("Hikers");
        // Opened directly with newOrEdit set to new, without going through the events list.
        GroupEventsAddActivity add = AppStart.screen(GroupEventsAddActivity.class,
                groupIntent(GroupEventsAddActivity.class, groupUri).putExtra("newOrEdit", "new")).get();
        clickDone(add);
        // Done with an empty subject leaves the screen open.
        assertFalse(add.isFinishing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getCalendarItems can throw TaskException before the store answers. That case
                // counts as not yet empty, so the wait keeps polling instead of failing.
                try {
                    return Alaska.getBbidModel().getCalendarItems(groupUri).get().isEmpty();
                } catch (com.welbetia.async.TaskException stillAsking) {
                    return false;
                }
            }
        });
    }
}
