/*
 * Fills a group profile card with the group's lists. A background task fetches the lists for the
 * current group URI, rebuilds the row container from those whose existence is YES, and sets the
 * count and the "more" link. The task starts when the view is attached and stops when it is
 * detached, so each attach reloads the rows. Tapping a row opens that list, and "more" opens the
 * group's lists screen.
 */
package com.welbetia.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.ListItem;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;

import java.util.List;

/**
 * The card of a group's lists on the group's profile: the first lists, their count, and "more"
 * to all of them.
 */
public final class GroupListCardView extends GroupCardView {

    /**
     * Clears and rebuilds the rows on each run, so a rerun does not add them twice.
     */
    private final BackgroundTask loadTask = new BackgroundTask() {
        @Override
        protected final void run() throws TaskException {
            List<ListItem> lists = Alaska.getBbidModel().getLists(getGroupUri()).get();
            itemContainer.removeAllViews();
            // Counts only YES lists, so MAYBE and NO entries are left out of both the shown count
            // and the rows.
            int total = 0;
            for (ListItem list : lists) {
                if (list.exists == TriState.YES) {
                    total++;
                }
            }
            int shown = 0;
            for (ListItem list : lists) {
                if (list.exists != TriState.YES) {
                    continue;
                }
                // Passes the number of existing lists, not the number of rows shown, to the
                // divider check.
                addRow(list, total);
                // Example: with maxItems 3 and five existing lists, three rows are added, the
                // count reads 5 and "more" is shown.
                if (++shown == maxItems) {
                    break;
                }
            }
            countView.setText(String.valueOf(total));
            moreView.setVisibility(total > maxItems ? VISIBLE : GONE);
        }
    };

    public GroupListCardView(final Context context) {
        super(context);
    }

    public GroupListCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupListCardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private void addRow(final ListItem list, int total) {
        // The context must be an Activity, because its inflater is reached through a cast.
        View item = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.profile_card_view_common_item, itemContainer, false);
        ((ImageView) item.findViewById(R.id.card_view_icon)).setImageResource(R.drawable.ic_events_card);
        ((TextView) item.findViewById(R.id.card_view_title)).setText(list.title);
        ((TextView) item.findViewById(R.id.card_view_subtitle)).setText(list.category);
        // The child count read before the row is added is this row's index, which the divider
        // check compares against the total.
        item.findViewById(R.id.card_view_item_divider).setVisibility(shouldShowDivider(total, itemContainer.getChildCount()) ? VISIBLE : GONE);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatLogUtils.openList(getContext(), getGroupUri(), "", list.uri, null);
            }
        });
        itemContainer.addView(item);
    }

    @Override
    protected final void openGroupEvents() {
        Intent intent = new Intent().setClassName(getContext(), "com.welbetia.ui.activities.GroupListsActivity");
        intent.putExtra("groupUri", getGroupUri());
        // REORDER_TO_FRONT brings a running instance of that activity forward instead of stacking
        // a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(intent);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the load only when the task is not already active.
        if (!loadTask.active) {
            loadTask.start();
        }
        titleView.setText(R.string.group_lobby_lists);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Stops the load when the card leaves the window; the next attach starts it again.
        loadTask.stop();
        super.onDetachedFromWindow();
    }
}
