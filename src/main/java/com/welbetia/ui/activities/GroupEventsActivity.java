/*
 * Lists a group's calendar events in day sections and lets the user open, add or delete them.
 * onCreate builds a CachedLoader over the group model's events, wires the list to an EventsAdapter
 * and requests a calendar sync for the group. onResume starts loading, the toolbar's group
 * updater, the notification context and a time metric, and onPause stops each of them. Tapping an
 * event opens GroupEventDetailsActivity with the event and group URIs. The add button and the menu
 * item open GroupEventsAddActivity in "new" mode, and a long press on an event with status YES
 * offers delete.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.EventTracker;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsMainToolbar;
import com.welbetia.calendar.CalendarEvent;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.SectionAdapter;
import com.welbetia.util.NotificationContextUtil;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupEventsActivity extends GroupUriActivity {
    private GroupsMainToolbar toolbar;

    /**
     * Set to the activity itself in onCreate; the adapter uses it to inflate rows and headers and
     * to format times.
     */
    private Context context;

    private ListView listView;
    private EventsAdapter adapter;
    private CachedLoader<CalendarEvent> eventsLoader;
    private View emptyView;
    /**
     * Remembered in onCreateContextMenu so onContextItemSelected knows which event to delete.
     */
    private String selectedEventUri;

    public GroupEventsActivity() {
        super(MainActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_group_events);

        toolbar = (GroupsMainToolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, "");
        toolbar.setup(groupUri);

        eventsLoader = new CachedLoader<CalendarEvent>() {
            @Override
            protected List<CalendarEvent> compute() throws TaskException {
                // A null list from the group model becomes an empty one, so the adapter always
                // receives a list.
                List<CalendarEvent> events = Alaska.getBbidModel().getGroupModel(groupUri).getEvents();
                return events == null ? new ArrayList<CalendarEvent>() : events;
            }
        };

        listView = (ListView) findViewById(R.id.events_list);

        emptyView = findViewById(R.id.events_empty_layout);

        // Add Event button
        registerForContextMenu(listView);
        findViewById(R.id.add_event_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("addEventButton Clicked", GroupEventsActivity.class);
                openAddEvent();
            }
        });

        // Created only after listView, emptyView and eventsLoader are assigned, because the
        // adapter constructor reads all three.
        adapter = new EventsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLogger.logGestureEvent("eventlistview onItemClick", GroupEventsActivity.class);
                // The details screen reads the event URI from the "eventUri" extra and stops if it
                // is missing or empty.
                String eventUri = ((CalendarEvent) adapter.getItem(position)).uri;

                Intent intent = new Intent(GroupEventsActivity.this, GroupEventDetailsActivity.class);
                intent.putExtra("eventUri", eventUri);
                intent.putExtra("groupUri", groupUri);
                startActivity(intent);
            }
        });

        // Asks once per creation for the group's calendar to be synced; the adapter shows whatever
        // events the loader returns.
        Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.create(groupUri, SyncScheduler.SyncRequests.Target.Kind.Calendar));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AppLogger.logGestureEvent("EventListView onItemLongClick", GroupEventsActivity.class);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final CalendarEvent event = (CalendarEvent) adapter.getItem(info.position);
        // Only events whose status is YES offer the delete option
        if (event != null && event.dateStatus == TriState.YES) {
            // Only the URI is kept, since the delete request needs nothing else from the event.
            selectedEventUri = event.uri;
            menu.setHeaderTitle(event.subject);
            menu.add(0, R.id.context_menu_item_groups_list_delete, 0, R.string.delete);
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.context_menu_item_groups_list_delete:
                // Builds a one-element list holding just the URI and sends it as a delete for this
                // group. The case has no break, but it is the only case, so control reaches the
                // super call either way.
                JSONObject deletedEvent = new JSONObject();
                List<JSONObject> eventArray = new LinkedList<JSONObject>();
                try {
                    deletedEvent.put("uri", selectedEventUri);
                    eventArray.add(deletedEvent);

                    Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.delete(eventArray, "groupCalendarAppointment").withGroupUri(groupUri));

                } catch (JSONException ex) {
                    AppLogger.logError(ex);
                }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        Alaska.getEventTracker().startTimer(EventTracker.Metric.TimeInGroupEvents);
        Alaska.getNotificationManager().setActiveContext(NotificationContextUtil.buildContext(this.groupUri, "groupEvents"));
        toolbar.groupUpdater.start();
        // Loading runs only while the activity is in the foreground. onPause stops it along with
        // the updater, then clears the notification context and stops the timer.
        adapter.startLoading();
    }

    @Override
    public void onPause() {
        super.onPause();

        toolbar.groupUpdater.stop();
        adapter.stopLoading();
        Alaska.getNotificationManager().setActiveContext(null);
        Alaska.getEventTracker().stopTimer(EventTracker.Metric.TimeInGroupEvents);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Loading is stopped again here. The toolbar is released and then nulled, so a second
        // release cannot happen.
        adapter.stopLoading();
        if (toolbar != null) {
            toolbar.release();
            toolbar = null;
        }

        listView.removeAllViewsInLayout();
        listView.setOnItemClickListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.group_event_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.group_event_menu_add_event:
                AppLogger.logGestureEvent("Group Add Event Clicked", GroupEventsActivity.class);
                openAddEvent();
                break;
        }

        // Returns true for any item, not only the add item.
        return true;
    }

    private void openAddEvent() {
        Intent intent = new Intent(GroupEventsActivity.this, GroupEventsAddActivity.class);
        intent.putExtra("groupUri", groupUri);
        // Marks the launch as "new" in the newOrEdit extra; the details screen, which edits, is
        // started with no such extra.
        intent.putExtra("newOrEdit", "new");
        startActivity(intent);
    }

    private final class EventsAdapter extends SectionAdapter {
        public EventsAdapter() {
            super(eventsLoader);

            // Show the empty layout when the list has no empty view yet
            if (listView.getEmptyView() == null) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setEmptyView(emptyView);
            }
        }

        @Override
        protected int getDayIndex(Object obj) {
            CalendarEvent event = (CalendarEvent) obj;
            long time = event.startSeconds * 1000L;
            if (!event.allDay) {
                time += TimeZone.getDefault().getOffset(time);
            }
            return (int) (time / (1000 * 60 * 60 * 24));
        }

        @Override
        protected void bindItemView(View view, Object obj) throws TaskException {
            CalendarEvent event = (CalendarEvent) obj;

            InlineImageTextView subject = (InlineImageTextView) view.findViewById(R.id.event_subject);
            subject.setText(event.subject);

            TextView times = (TextView) view.findViewById(R.id.event_times);
            // All-day rows show a fixed label instead of a time range.
            if (event.allDay) {
                times.setText(R.string.group_event_all_day);
            } else {
                long startTime = event.startSeconds * 1000L;
                long endTime = event.endSeconds * 1000L;
                String timeText = TimeFormatter.formatRange(context, startTime, endTime);
                times.setText(timeText);
            }

            InlineImageTextView location = (InlineImageTextView) view.findViewById(R.id.event_location);
            // The location line is hidden when the location is null or empty, and made visible
            // again otherwise.
            if (!TextUtils.isEmpty(event.location)) {
                location.setVisibility(View.VISIBLE);
                location.setText(event.location);
            } else {
                location.setVisibility(View.GONE);
            }
        }

        @Override
        protected View newItemView(int position, View convertView, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item_group_event, parent, false);
        }

        @Override
        protected ListHeaderView obtainHeaderView(ListHeaderView reusedView) {
            // Reuses a header view handed back by the adapter and creates one only when none is
            // given.
            return reusedView != null ? reusedView : new ListHeaderView(context);
        }

        @Override
        protected void bindHeaderView(ListHeaderView headerView, int dayIndex, List sectionItems) {
            // The header is labelled from the first event in the section, with format flags chosen
            // by whether that event is all-day. The right label shows how many events the day has.
            CalendarEvent event = (CalendarEvent) sectionItems.get(0);
            if (event != null) {
                int flags = event.allDay ? 532502 : 524310;
                headerView.setLeftLabel(TimeFormatter2.format(context, event.startSeconds * 1000L, flags));
                headerView.setRightLabel(sectionItems.size());
            }
        }
    }
}
