/*
 * Shows a comment left on a group list: the comment text in the bubble body, plus a line naming
 * the list whose trailing list title is bold. bindMessage waits until both the message and the
 * list item have left MAYBE. A deleted list shows a notice and hides the comment container;
 * otherwise both parts are filled, a tap opens the list and a long press opens the context menu.
 * recycle resets the bold range, both texts and the click listener.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.calendar.CommentData;
import com.welbetia.calendar.ListItem;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BBMListCommentView;
import com.welbetia.models.ChatMessage;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * The group list comment view holder
 */
public final class GroupListCommentViewHolder extends BaseMessageHolder {

    /**
     * Created in createContentView; every other method dereferences it.
     */
    BBMListCommentView commentView;
    /**
     * Read by the click listener, so it reflects the latest bind.
     */
    String groupId;

    @Override
    public final View createContentView() {
        commentView = new BBMListCommentView(getActivity());
        return commentView;
    }

    public GroupListCommentViewHolder(Activity activity,
                                      boolean incoming,
                                      ImageLoader imageLoader) {
        super(activity, incoming, imageLoader);
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    @Override
    public final void recycle() {
        // The bold range is reset before the text is cleared so an empty string carries no stale
        // range.
        commentView.getListCommentContent().setBoldRange(false,0,0);
        commentView.getListCommentContent().setText(null);
        bubble.messageBody.setText(null);
        commentView.setOnClickListener(null);
    }

    @Override
    public final boolean hasMaxBubbleWidth() {
        return true;
    }

    @Override
    public final void bindMessage(DecoratedMessage item) {
        final Message2 message = item.message;
        final ChatMessage chatMessage = ChatLogUtils.toChatMessage(message);
        Resources resources = getActivity().getResources();
        if (message.exists != TriState.MAYBE) {
            groupId = item.groupId;
            ListItem listItem = Alaska.getBbidModel().getListItem(chatMessage.listId, groupId);
            if (listItem.exists != TriState.MAYBE) {
                if (listItem.exists  == TriState.NO) {
                    int messageText = R.string.group_update_list_comment_unavailable;
                    // A ListCommentPost keeps the comment-unavailable text; any other message type
                    // reports the whole list as deleted.
                    if (chatMessage.type != ChatMessage.ChatMessageType.ListCommentPost) {
                        messageText = R.string.update_list_group_list_was_deleted;
                    }
                    bubble.messageBody.setText(messageText);
                    commentView.getListCommentContainer().setVisibility(View.GONE);
                } else {
                    commentView.getListCommentContainer().setVisibility(View.VISIBLE);
                    CommentData comment = Alaska.getBbidModel().getCommentData(chatMessage.conversationId, chatMessage.listId);
                    // Only NO counts as gone; a MAYBE comment state still shows comment.text.
                    boolean commentStillExists = comment.state != TriState.NO;
                    bubble.messageBody.setText( commentStillExists ? comment.text :  resources.getString(R.string.group_update_list_comment_unavailable));
                    String listCommentContent = getActivity().getString(R.string.new_group_update_message_list_comment, chatMessage.text);
                    // The bold range spans the last text.length() characters of the formatted
                    // string, which assumes the template ends with the list text. For example, a
                    // 20-character result with "Groceries" (9) bolds 11 to 20. It is set before
                    // setText.
                    commentView.getListCommentContent().setBoldRange(true,listCommentContent.length() - chatMessage.text.length(),listCommentContent.length());
                    commentView.getListCommentContent().setText(listCommentContent);
                    commentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The list opens only while the view still has a context.
                            if (commentView.getContext() != null) {
                                ChatLogUtils.openList(getActivity(),
                                        groupId,
                                        chatMessage.commentId,
                                        chatMessage.listId,
                                        chatMessage.type);
                            }
                        }
                    });
                    commentView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (v.getContext() != null) {
                                getActivity().openContextMenu(commentView);
                            }
                            // The long press is consumed even if no menu opens.
                            return true;
                        }
                    });
                }
            }
        }
    }
}
