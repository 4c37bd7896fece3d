/*
 * A card listing a group's events. On attach, loadTask fetches the group events once and keeps the
 * result for later runs. It counts the events that exist and posts one EventItemCard runnable per
 * existing event, up to ProfileCardView.maxItems, to the item container. It then sets the count
 * and shows the "more" view only when the total is above that limit. Runnables still queued from
 * an earlier run are cancelled before new rows are added, and detaching stops the task.
 */
package com.welbetia.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.calendar.GroupEvent;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.ui.activities.GroupEventDetailsActivity;
import com.welbetia.ui.activities.GroupEventsActivity;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;

import java.util.concurrent.TimeUnit;

public final class GroupEventCardView extends GroupCardView {

    private final BackgroundTask loadTask = new BackgroundTask() {
                @Override
                protected final void run() throws TaskException {
                    // The events are fetched only on the first run; later runs reuse the same
                    // result.
                    if (eventsResult == null) {
                        eventsResult = Alaska.getBbidModel().getGroupEvents(getGroupUri());
                    }
                    // With no events the count shows "0" and the rows are cleared. The card's own
                    // visibility is not changed here.
                    if (eventsResult == null || eventsResult.get().isEmpty()) {
                        countView.setText("0");
                        // Cancels row runnables still queued from an earlier run, so they cannot
                        // add rows after the clear.
                        for (Runnable r : pendingItems) {
                            itemContainer.removeCallbacks(r);
                        }
                        itemContainer.removeAllViews();
                        moreView.setVisibility(GONE);
                        return;
                    }
                    // With events present, the card is made visible here.
                    setVisibility(VISIBLE);
                    itemContainer.removeAllViews();
                    // Clears old rows and cancels queued ones before new ones are posted, so rows
                    // are not doubled.
                    if (!pendingItems.isEmpty()) {
                        for (Runnable r : pendingItems) {
                            itemContainer.removeCallbacks(r);
                        }
                    }
                    // The total counts every existing event, not just the rows shown. Both the
                    // divider check and the "more" view depend on it.
                    numEvents = 0;
                    for (GroupEvent event : eventsResult.get()) {
                        if (event.exists == TriState.YES) {
                            numEvents++;
                        }
                    }
                    int numEventsShown = 0;
                    // Only existing events get rows, at most ProfileCardView.maxItems of them, and
                    // only they are counted.
                    for (GroupEvent event : eventsResult.get()) {
                        if (event.exists == TriState.YES) {
                            GroupEventCardView.EventItemCard item = new EventItemCard(event);
                            pendingItems.add(item);
                            // Each row is inflated later from the container's message queue, not
                            // inside this loop.
                            itemContainer.post(item);
                            numEventsShown++;
                            // For example, with maxItems 3 and 5 existing events, 3 rows are
                            // posted, the count reads "5" and "more" is shown.
                            if (numEventsShown == ProfileCardView.maxItems)
                                break;
                        }
                    }
                    final String numEventsAsText = String.valueOf(numEvents);
                    countView.setText(numEventsAsText);
                    moreView.setVisibility(numEvents > ProfileCardView.maxItems ? VISIBLE : GONE);
                }
    };
    private CachedLoader<GroupEvent> eventsResult;
    private int numEvents;

    public GroupEventCardView(final Context context) {
        super(context);
    }

    public GroupEventCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupEventCardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void openGroupEvents() {
        // Does nothing without a context or a group URI.
        if (this.getContext() == null || TextUtils.isEmpty(this.getGroupUri())) {
            return;
        }
        final Intent intent = new Intent(this.getContext(), GroupEventsActivity.class);
        intent.putExtra("groupUri", this.getGroupUri());
        // Brings an existing GroupEventsActivity to the front instead of starting a new one on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.getContext().startActivity(intent);
    }

    private final class EventItemCard implements Runnable {

        private GroupEvent event;

        public EventItemCard(final GroupEvent groupEvent) {
            event = groupEvent;
        }

        @Override
        public final void run() {
            // Returns early when no event result is set.
            if (eventsResult == null) {
                return;
            }
            // The context must be an Activity for its inflater. The row is inflated without
            // attaching and is added at the end of run.
            View item = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.profile_card_view_common_item, itemContainer, false);
            ImageView icon = (ImageView) item.findViewById(R.id.card_view_icon);
            TextView title = (TextView) item.findViewById(R.id.card_view_title);
            TextView subtitle = (TextView) item.findViewById(R.id.card_view_subtitle);
            View divider = item.findViewById(R.id.card_view_item_divider);
            // Whether the divider shows depends on the existing-event total and how many rows are
            // already in the container.
            divider.setVisibility(GroupEventCardView.shouldShowDivider(numEvents, itemContainer.getChildCount()) ? View.VISIBLE : View.GONE);
            icon.setImageResource(R.drawable.ic_events_card);
            title.setText(event.title);
            // The event start and end times are in seconds and are converted to milliseconds for
            // the range formatter.
            subtitle.setText(TimeFormatter.formatRange(getContext(), TimeUnit.SECONDS.toMillis(event.startTime),
                    TimeUnit.SECONDS.toMillis(event.endTime)));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Intent intent = new Intent(getContext(), GroupEventDetailsActivity.class);
                    intent.putExtra("eventUri", event.uri);
                    intent.putExtra("groupUri", getGroupUri());
                    getContext().startActivity(intent);
                }
            });
            itemContainer.addView(item);
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the task only when it is not already active, so reattaching does not start it
        // twice.
        if (!loadTask.active) {
            loadTask.start();
        }
        titleView.setText(R.string.group_lobby_events);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Stops loading when the card leaves the window, before the superclass detach runs.
        loadTask.stop();
        super.onDetachedFromWindow();
    }
}
