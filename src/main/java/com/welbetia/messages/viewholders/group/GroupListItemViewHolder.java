/*
 * Shows a "new item added to the list" group update, or a deleted-list notice. bindMessage
 * resolves the list item once the message and the item have both left MAYBE, and records the
 * outcome in hasListItem. isStatusShown and getDateView read that flag, so their answers follow
 * the last bind. recycle restores the default visibility and clears the flag before reuse.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.calendar.ListItem;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BBMGroupListItemView;
import com.welbetia.models.ChatMessage;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;

import java.util.Collections;
import java.util.List;

public final class GroupListItemViewHolder extends BaseMessageHolder {

    private BBMGroupListItemView itemView;
    /**
     * True only after a bind that found the list item; false after recycle or a bind of a deleted
     * list.
     */
    private boolean hasListItem;
    String groupId;

    @Override
    public final View createContentView() {
        itemView = new BBMGroupListItemView(getActivity());
        return itemView;
    }

    public GroupListItemViewHolder(Activity activity,
                                   boolean incoming,
                                   ImageLoader imageLoader) {
        super(activity, incoming, imageLoader);
    }


    @Override
    public final void bindMessage(DecoratedMessage item) {
        final Message2 message = item.message;
        final ChatMessage chatMessage = ChatLogUtils.toChatMessage(message);
        if (message.exists != TriState.MAYBE) {
            groupId = item.groupId;
            ListItem listItem = Alaska.getBbidModel().getListItem(chatMessage.listId,groupId);
            if (listItem.exists != TriState.MAYBE) {
                if (listItem.exists == TriState.NO) {
                    itemView.getListItemContainer().setVisibility(View.GONE);
                    itemView.getListDeletedContainer().setVisibility(View.VISIBLE);
                    // The notice always uses the incoming text colour, whichever side the holder
                    // is on.
                    itemView.getCommentView().setTextColor(ContextCompat.getColor(getActivity(), ChatActivityConfig.BubbleSide.INCOMING.textColorRes));
                    itemView.getCommentView().setText(R.string.update_list_group_list_was_deleted);
                    // The bubble's own date row is shown because getDateView falls back to super
                    // when there is no list item.
                    bubble.dateTimeStatusContainer.setVisibility(View.VISIBLE);
                    hasListItem = false;
                } else {
                    // This branch sets no container visibility, so it relies on recycle having
                    // made the item container visible.
                    hasListItem = true;
                    itemView.getListItemTitle().setText(chatMessage.itemTitle);
                    itemView.getListItemSubTitle().setText(R.string.new_item_added_to_the_list);
                    itemView.getViewListItem().setText(chatMessage.text);
                    itemView.getViewListItem().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatLogUtils.openList(getActivity(),
                                    groupId,
                                    chatMessage.commentId,
                                    chatMessage.listId,
                                    chatMessage.type);
                        }
                    });
                }
            }
        }
    }

    @Override
    public final boolean isStatusShown() {
        return hasListItem;
    }

    @Override
    public final TextView getDateView() {
        // An existing item puts the date inside the item view; otherwise the bubble's default date
        // view is used.
        return hasListItem ? itemView.getMessageDate() : super.getDateView();
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    @Override
    public final void recycle() {
        itemView.getViewListItem().setOnClickListener(null);
        // These restore the state the existing-item branch of bindMessage expects, undoing what
        // the deleted branch changed.
        itemView.getListItemContainer().setVisibility(View.VISIBLE);
        itemView.getListDeletedContainer().setVisibility(View.GONE);
        hasListItem = false;
    }
}
