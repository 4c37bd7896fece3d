/*
 * Fills a group profile card with the group's chats. A background task fetches the group's
 * conversation records for the current group URI, keeps those whose existence is YES, and rebuilds
 * the rows with at most maxItems of them. It then sets the count and the "more" link. Tapping a
 * row opens that conversation, and "more" opens the group's chat list.
 */
package com.welbetia.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;

import java.util.List;

/**
 * The card of a group's chats on the group's profile: the first chats, their count, and "more"
 * to all of them.
 */
public final class GroupTopicCardView extends GroupCardView {

    /**
     * Each run clears the container before adding rows, so a reload replaces the previous rows.
     */
    private final BackgroundTask loadTask = new BackgroundTask() {
        @Override
        protected final void run() throws TaskException {
            List<ContactRecord> lists = Alaska.getBbidModel().getGroupConversations(getGroupUri()).get();
            itemContainer.removeAllViews();
            // Counts only YES records, so MAYBE and NO conversations are left out of the count and
            // the rows.
            int existing = 0;
            for (ContactRecord list : lists) {
                if (list.exists == TriState.YES) {
                    existing++;
                }
            }
            int shown = 0;
            for (ContactRecord list : lists) {
                if (list.exists != TriState.YES) {
                    continue;
                }
                // Passes the number of existing chats, not the number shown, to the divider check.
                addRow(list, existing);
                // Example: with maxItems 3 and two existing chats, both are shown, the count reads
                // 2 and "more" stays hidden.
                if (++shown == maxItems) {
                    break;
                }
            }
            countView.setText(String.valueOf(existing));
            moreView.setVisibility(existing > maxItems ? VISIBLE : GONE);
        }
    };

    public GroupTopicCardView(final Context context) {
        super(context);
    }

    public GroupTopicCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupTopicCardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private void addRow(final ContactRecord list, int total) {
        // Requires an Activity context for the cast to get the inflater.
        View item = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.profile_card_view_common_item, itemContainer, false);
        ((ImageView) item.findViewById(R.id.card_view_icon)).setImageResource(R.drawable.ic_events_card);
        ((TextView) item.findViewById(R.id.card_view_title)).setText(list.title);
        ((TextView) item.findViewById(R.id.card_view_subtitle)).setText(list.name);
        // The child count before adding is this row's index among the rows.
        item.findViewById(R.id.card_view_item_divider).setVisibility(shouldShowDivider(total, itemContainer.getChildCount()) ? VISIBLE : GONE);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatLogUtils.openConversation(getContext(), list.uri);
            }
        });
        itemContainer.addView(item);
    }

    @Override
    protected final void openGroupEvents() {
        ChatLogUtils.openChatList(getContext(), getGroupUri());
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the load only if the task is not already active.
        if (!loadTask.active) {
            loadTask.start();
        }
        titleView.setText(R.string.group_lobby_topics);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Stops the load on detach; the next attach reloads the rows.
        loadTask.stop();
        super.onDetachedFromWindow();
    }
}
