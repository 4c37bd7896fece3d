/*
 * Fills a group profile card with the group's members. A background task fetches the member
 * records for the current group URI, wraps them as GroupMember objects and rebuilds the row
 * container with the first maxItems of them. It then sets the count and the "more" link. Taps on a
 * row and on "more" go to the listener set with setListener; with none set, they do nothing.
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
import com.welbetia.calendar.ContactStore;
import com.welbetia.ui.groupmembers.GroupMember;
import com.welbetia.util.image.ImageLoader;

import java.util.List;

/**
 * The card of a group's members on the group's profile: the first members, their count, and
 * "more" to all of them. Taps go to the listener.
 */
public final class GroupParticipantCardView extends GroupCardView {

    /**
     * Hears taps on the card's members and on "more".
     */
    public interface ParticipantListener {
        void onParticipantClicked(GroupMember participant);

        void onShowAllParticipants();
    }

    private ParticipantListener listener;
    private ImageLoader imageFetcher;

    /**
     * Each run clears the container first, so reloading on a later attach replaces the rows
     * instead of appending to them.
     */
    private final BackgroundTask loadTask = new BackgroundTask() {
        @Override
        protected final void run() throws TaskException {
            ContactStore store = Alaska.getBbidModel();
            // Unlike the list and chat cards, no existence filter is applied here: every member
            // returned is counted and may get a row.
            List<GroupMember> members = GroupMember.fromMembers(store, store.getGroupMembers(getGroupUri()).get());
            itemContainer.removeAllViews();
            int shown = 0;
            for (GroupMember member : members) {
                // The full member count goes to the divider check, not the number of rows that
                // will be shown.
                addRow(member, members.size());
                // Example: with maxItems 4 and ten members, four rows are shown, the count reads
                // 10 and "more" is visible.
                if (++shown == maxItems) {
                    break;
                }
            }
            countView.setText(String.valueOf(members.size()));
            moreView.setVisibility(members.size() > maxItems ? VISIBLE : GONE);
        }
    };

    public GroupParticipantCardView(final Context context) {
        super(context);
    }

    public GroupParticipantCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupParticipantCardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * May be null or replaced at any time; the click handlers read the field when tapped, not when
     * the row is built.
     */
    public void setListener(ParticipantListener listener) {
        this.listener = listener;
    }

    /**
     * The loader of the screen, for the members' pictures.
     */
    public void setImageFetcher(ImageLoader imageFetcher) {
        this.imageFetcher = imageFetcher;
    }

    private void addRow(final GroupMember member, int total) {
        // Requires an Activity context, because the inflater is taken by casting getContext().
        View item = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.profile_card_view_common_item, itemContainer, false);
        ((ImageView) item.findViewById(R.id.card_view_icon)).setImageResource(R.drawable.default_avatar);
        ((TextView) item.findViewById(R.id.card_view_title)).setText(member.displayName);
        ((TextView) item.findViewById(R.id.card_view_subtitle)).setText("");
        // The current child count is the index the new row will take, so it tells the divider
        // check where this row falls.
        item.findViewById(R.id.card_view_item_divider).setVisibility(shouldShowDivider(total, itemContainer.getChildCount()) ? VISIBLE : GONE);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap is dropped.
                if (listener != null) {
                    listener.onParticipantClicked(member);
                }
            }
        });
        itemContainer.addView(item);
    }

    @Override
    protected final void openGroupEvents() {
        // "More" is handed to the listener instead of opening a screen here; without a listener it
        // does nothing.
        if (listener != null) {
            listener.onShowAllParticipants();
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the load only if the task is not already active.
        if (!loadTask.active) {
            loadTask.start();
        }
        titleView.setText(R.string.group_lobby_participants);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Stops the load on detach; the next attach starts it again and rebuilds the rows.
        loadTask.stop();
        super.onDetachedFromWindow();
    }
}
