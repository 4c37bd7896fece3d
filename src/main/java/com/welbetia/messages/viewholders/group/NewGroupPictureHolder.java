/*
 * Shows a group picture post inside the base chat bubble, with a BbmPictureMessageView as the
 * content view. bindMessage looks up the group picture for the message and group URI. When the
 * picture state is YES it loads the image with Glide and shows any caption text. Otherwise it
 * shows a loading or not-available string and hides the picture. A tap opens the picture's
 * comments screen, and a long click opens the context menu. statusVisible, set from a blank
 * caption, moves the date into the picture overlay through isStatusShown and getDateView.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BbmPictureMessageView;
import com.welbetia.models.ChatMessage;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.activities.GroupPictureCommentsActivity;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;

import java.util.Collections;
import java.util.List;

public class NewGroupPictureHolder extends BaseMessageHolder
{
    private Message2 message;

    /**
     * Set by bindMessage only on some paths, so the click handler and later binds read whatever
     * value was last stored.
     */
    private GroupConversation groupConversation;

    private BbmPictureMessageView pictureView;

    private ObservingImageView pictureImage;

    private View progressContainer;

    private TextView requestHd;

    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget imageTarget;

    /**
     * Copied from each bound message and passed to the group lookup and to the comments screen.
     */
    private String groupUri = "";

    private boolean statusVisible;

    @Override
    public final View createContentView()
    {
        pictureView = new BbmPictureMessageView(getActivity());
        // Wires the click and long-click handlers to the attachment view inside this content view.
        ButterKnife.bind(this, pictureView);
        pictureImage = pictureView.getBBMPicture();
        progressContainer = pictureView.getProgressContainer();
        requestHd = pictureView.getRequestHD();
        pictureImage.setCleanupOnDetachedFromWindow(false);
        pictureView.getPictureMessageStatus().setVisibility(View.GONE);
        // Created once per content view and reused by every bind and by the clear in recycle.
        imageTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(pictureImage, 2);
        return pictureView;
    }

    public NewGroupPictureHolder(Activity activity, boolean isIncoming, ImageLoader imageLoader)
    {
        super(activity, isIncoming, imageLoader);
    }

    @Override public final boolean isStatusShown() {
        return statusVisible;
    }

    @Override public final TextView getDateView() {
        return statusVisible ? pictureView.getPictureMessageDate() : super.getDateView();
    }

    @OnLongClick
    boolean onImageLongClick() {
        getActivity().openContextMenu(pictureView);
        return true;
    }

    @OnClick
    void onImageClicked() {
        AppLogger.logGestureEvent("Group Picture clicked", NewGroupPictureHolder.class);
        // A tap does nothing unless the picture is available and has a URL.
        if (groupConversation.pictureState == TriState.YES && !TextUtils.isEmpty(groupConversation.pictureUrl)) {
            TaskRunner.run(new Task2() {
                @Override public final boolean run() throws TaskException {
                    Group group = Alaska.getBbidModel().getGroup(groupUri);
                    // A group whose shareState is still MAYBE returns false, so no activity starts
                    // on that run.
                    if (group.shareState == TriState.MAYBE) {
                        return false;
                    }

                    Intent intent = new Intent(getActivity(), GroupPictureCommentsActivity.class);
                    intent.putExtra("groupUri", groupUri);
                    intent.putExtra("pictureUri", groupConversation.uri);
                    intent.putExtra("disableShare", PassphraseUtil.isShareDisabled(group));
                    getActivity().startActivity(intent);

                    return true;
                }
            });
        }
    }

    @Override public final void bindMessage(final DecoratedMessage decoratedMessage)
    {
        // Both are reset first so that neither HD request nor progress from an earlier bind stays
        // visible.
        requestHd.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.GONE);
        message = decoratedMessage.message;
        groupUri = decoratedMessage.groupUri;
        ChatMessage chatMessage = null;
        // The lookup runs when the message has a group id or is an Update. Otherwise
        // groupConversation keeps the value from an earlier bind.
        if (!TextUtils.isEmpty(message.groupId)) {
            Alaska.getAppModels();
            groupConversation = Alaska.getBbidModel().getGroupPicture(message.groupId, groupUri);
        }
        else if (message.contentType == Message2.ContentType.Update) {
            chatMessage = new ChatMessage();
            chatMessage.setPayload(message.payload);
            Alaska.getAppModels();
            groupConversation = Alaska.getBbidModel().getGroupPicture(message.groupId, groupUri);
        }

        // A blank caption moves the date into the picture overlay; the base bind reads this flag
        // after bindMessage returns.
        statusVisible = StringUtils.isBlank(decoratedMessage.message.caption);
        ChatActivityConfig.BubbleSide bubbleSide = decoratedMessage.bubbleSide;

        if (groupConversation.pictureState == TriState.YES) {
            MessageViewHelper.setMessageTextWithColor(message, bubble.messageBody, decoratedMessage.bubbleSide, android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.black));
            if (chatMessage != null && chatMessage.type == ChatMessage.ChatMessageType.PicturePost) {
                bubble.setText(chatMessage.pictureCaption);
            }
            // The body is shown only if the formatted text, or the PicturePost caption that
            // replaced it, is not empty.
            setBodyVisible(!TextUtils.isEmpty(bubble.messageBody.getText().toString()));

            // Prefers the full picture URL and falls back to pictureUrl when it is empty.
            String url = TextUtils.isEmpty(groupConversation.fullPictureUrl) ? groupConversation.pictureUrl : groupConversation.fullPictureUrl;
            pictureView.setVisibility(View.VISIBLE);
            Point point = MessageViewHelper.getChatBubbleSize(getActivity(), url);
            setViewSize(pictureImage, point);

            // The load is skipped while the activity is finishing, leaving the image from the
            // earlier bind.
            if (!getActivity().isFinishing()) {
                com.bumptech.glide.Glide.with(getActivity())
                     .load(url)
                     .into(imageTarget);
            }
        }
        else {
            Resources res = bubble.messageBody.getResources();
            bubble.messageBody
                  .setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), bubbleSide.textColorRes));
            // MAYBE shows the loading string; every other state shows the not-available string.
            bubble.setText(res.getString(groupConversation.pictureState ==
             TriState.MAYBE ?
              R.string.group_conversation_picture_loading :
              R.string.group_conversation_picture_not_available));

            setBodyVisible(true);
            pictureView.setVisibility(View.GONE);
        }

        // Exactly one of the two status rows stays visible, matching the flag.
        if (statusVisible) {
            pictureView.getStatusContainer().setVisibility(View.VISIBLE);
            bubble.dateTimeStatusContainer.setVisibility(View.GONE);
        }
        else {
            pictureView.getStatusContainer().setVisibility(View.GONE);
            bubble.dateTimeStatusContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override public final void recycle() {
        statusVisible = false;
        // Cancels the Glide request into the shared target, so a late result cannot fill the
        // reused row.
        com.bumptech.glide.Glide.clear(imageTarget);
    }

    private void setBodyVisible(boolean visible) {
        bubble.messageBody.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final List<View> getViews()
    {
        // The bubble's container is the only view returned.
        return Collections.singletonList(bubble.container);
    }
}
