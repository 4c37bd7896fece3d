/*
 * Shows a group picture update: a thumbnail with corner styling, an HTML log line, and body text
 * that depends on the message type. bindMessage first puts the raw message text into the bubble
 * body. It then looks up the group picture and either swaps in a deleted notice or loads the image
 * and wires a tap (open the picture) and a long press (context menu). boundMessage, written by
 * bindMessage, decides whether isStatusShown and getDateView use the picture view's own date.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.calendar.GroupComment;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BBMGroupPictureUpdateView;
import com.welbetia.models.ChatMessage;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The group picture update view holder
 */

public final class GroupPictureUpdateViewHolder extends BaseMessageHolder {
    /**
     * Kept here because bindMessage loads the picture itself.
     */
    private final ImageLoader imageLoader;
    BBMGroupPictureUpdateView pictureView;
    String groupId;
    /**
     * Null until the first bind of a non-MAYBE message; the status and date methods check for
     * null.
     */
    private ChatMessage boundMessage;

    @Override
    public final View createContentView() {
        pictureView = new BBMGroupPictureUpdateView(getActivity());
        return pictureView;
    }

    public GroupPictureUpdateViewHolder(Activity activity,
                                        boolean incoming,
                                        ImageLoader imageLoader) {
        super(activity, incoming, imageLoader);
        this.imageLoader = imageLoader;
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    @Override
    public final boolean hasMaxBubbleWidth() {
        return true;
    }

    @Override
    public final void recycle() {
        // The image is cleared and its drawable dropped so a reused holder shows no earlier
        // picture.
        ImageRecycler.clear(pictureView.getImage());
        pictureView.getImage().setImageDrawable(null);
        pictureView.getContentInfo().setText(null);
        pictureView.setOnClickListener(null);
    }

    @Override
    public final void bindMessage(DecoratedMessage item) {
        final Message2 message = item.message;
        if (message.exists != TriState.MAYBE) {
            boundMessage = ChatLogUtils.toChatMessage(message);
            groupId = item.groupId;
            // This default body is overwritten below for a deleted picture or a comment post.
            bubble.messageBody.setText(message.text);
            Alaska.getAppModels();
            GroupConversation groupConversation = Alaska.getBbidModel().getGroupPicture(boundMessage.pictureId, groupId);

            if (groupConversation.exists != TriState.MAYBE) {
                if (groupConversation.exists  ==  TriState.NO) {
                    // For a missing picture the notice text is chosen by type: ListCommentPost
                    // gets comment-unavailable, all others get list-deleted.
                    int messageText = boundMessage.type == ChatMessage.ChatMessageType.ListCommentPost ?
                            R.string.group_update_list_comment_unavailable : R.string.update_list_group_list_was_deleted;
                    bubble.messageBody.setText(messageText);
                } else {
                    // Only comment posts replace the body, with the comment looked up by sender id
                    // and picture id.
                    if (boundMessage.type == ChatMessage.ChatMessageType.PictureCommentPost) {
                        GroupComment groupComment = Alaska.getBbidModel().getGroupComment(boundMessage.senderId, boundMessage.pictureId);
                        bubble.messageBody.setText(groupComment.text);
                    }
                    // The thumbnail is preferred; the full image URL is used when the thumbnail is
                    // null or empty.
                    String pictureUrl = TextUtils.isEmpty(groupConversation.thumbnailUrl) ? groupConversation.imageUrl : groupConversation.thumbnailUrl;
                    // The corner setting passed to the image depends on the right-to-left
                    // resource.
                    if (getActivity().getResources().getBoolean(R.bool.is_right_to_left)) {
                        pictureView.getImage().setCorners(9);
                    } else {
                        pictureView.getImage().setCorners(6);
                    }
                    imageLoader.loadImage(pictureUrl, pictureView.getImage());
                    // The log text is always built for the incoming side and parsed as HTML.
                    pictureView.getContentInfo().setText(Html.fromHtml(ChatLogUtils.buildLogText(getActivity(), boundMessage, ChatActivityConfig.BubbleSide.INCOMING)));
                    // A final copy lets the listener keep the message of this bind even if
                    // boundMessage changes later.
                    final ChatMessage capturedMessage = boundMessage;
                    pictureView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (view.getContext() != null) {
                                ChatLogUtils.openPicture(getActivity(), groupId, capturedMessage.pictureId);
                            }
                        }
                    });
                    pictureView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (view.getContext() != null) {
                                getActivity().openContextMenu(pictureView);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    @Override
    public final List<TextView> getTextViews() {
        List<TextView> list = new ArrayList<>();
        list.add(pictureView.getContentInfo());
        return list;
    }

    @Override
    public final boolean isStatusShown() {
        // Only PictureLike messages show a status; false before any bind.
        return boundMessage != null && boundMessage.type == ChatMessage.ChatMessageType.PictureLike;
    }

    @Override
    public final TextView getDateView() {
       return (boundMessage!= null && boundMessage.type == ChatMessage.ChatMessageType.PictureLike) ? pictureView.getMessageDate() : super.getDateView();
    }
}
