/*
 * Shows one group-chat picture message as two stacked bubbles: a text bubble for the caption or a
 * status line, and a picture bubble below it. createView builds both bubbles once and wires the
 * click and long-press handlers. bind resolves the group picture record for each message and then
 * either loads its image with Glide or shows a loading or not-available notice. The click handler
 * reads pictureInfo and groupUri, which bind writes, so a click acts on the message bound last.
 * recycle clears both bubbles, the image and the text before the holder is reused.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.model.Message2;
import com.welbetia.models.ChatMessage;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.activities.GroupPictureCommentsActivity;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;

import java.util.Collections;
import java.util.List;

/**
 * Holder to be used to represent a group chat picture with an optional text caption.
 */
public final class GroupPictureHolder implements BindableItem, BubbleHandler {

    private final Context context;
    private final boolean incoming;
    private final ImageLoader imageLoader;

    private BubbleHolder textBubble;
    private BubbleHolder pictureBubble;
    private TextView bodyText;
    private ObservingImageView pictureView;
    /**
     * Group picture record set by bind; its exists state decides between showing the image and
     * showing a status notice, and the click handler reads its mediaPath and uri.
     */
    private GroupConversation pictureInfo;
    /**
     * Conversation URI of the bound message; empty until the first bind, and passed to the
     * comments screen when the picture is clicked.
     */
    private String groupUri = "";
    /**
     * Glide target created once in createView and reused by every bind, so each load goes into the
     * same target on pictureView.
     */
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget pictureTarget;

    public GroupPictureHolder(Context context, boolean incoming, ImageLoader imageLoader) {
        this.context = context;
        this.incoming = incoming;
        this.imageLoader = imageLoader;
    }

    @Override
    public List<View> getViews() {
        // Null until createView has run, then only the picture view; the text bubble is not
        // included.
        return pictureView == null ? null : Collections.singletonList((View)pictureView);
    }

    @Override
    public View createView(final LayoutInflater inflater, ViewGroup parent) {
        // Incoming messages use the wide bubble layout and outgoing ones the narrow one; both
        // bubbles of one holder always share the same kind.
        if(incoming) {
            textBubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
            pictureBubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        }
        else {
            textBubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
            pictureBubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }

        View bodyLayout = textBubble.inflateContent(inflater, R.layout.chat_bubble_text);
        bodyText = (TextView)bodyLayout.findViewById(R.id.message_body);
        textBubble.registerTextView(bodyText);

        View pictureLayout = pictureBubble.inflateContent(inflater, R.layout.chat_bubble_picture);
        pictureView = (ObservingImageView)pictureLayout.findViewById(R.id.message_picture);
        // Detaching from the window does not clean up the image; recycle() calls
        // pictureView.cleanup() explicitly instead.
        pictureView.setCleanupOnDetachedFromWindow(false);

        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("Group Picture clicked", GroupPictureHolder.class);
                // Comments open only for a picture that exists and has a media path; in any other
                // case the click does nothing beyond the log entry.
                if (pictureInfo.exists == TriState.YES && !TextUtils.isEmpty(pictureInfo.mediaPath)) {
                    TaskRunner.run(new Task2() {
                        @Override
                        public boolean run() throws TaskException {
                            boolean actionHandled = true;
                            final Group group = Alaska.getBbidModel().getGroup(groupUri);

                            // While the group's state is still MAYBE the task returns false to
                            // TaskRunner and opens nothing; YES or NO both open the comments
                            // screen.
                            if (group.exists == TriState.MAYBE) {
                                actionHandled = false;
                            } else {
                                final Intent intent = new Intent(context, GroupPictureCommentsActivity.class);
                                intent.putExtra("groupUri", groupUri);
                                intent.putExtra("pictureUri", pictureInfo.uri);
                                intent.putExtra("disableShare", PassphraseUtil.isShareDisabled(group));
                                context.startActivity(intent);
                            }

                            return actionHandled;
                        }
                    });
                }
            }
        });

        // The text bubble is added before the picture bubble, so the caption sits above the
        // picture in the vertical layout.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(textBubble.getView());
        layout.addView(pictureBubble.getView());

        pictureView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (view == null) {
                    return false;
                }

                // The context menu opens only when the view is attached and the holder's context
                // is an Activity; returning false in the other cases leaves the long-press
                // unconsumed.
                if (android.support.v4.view.ViewCompat.isAttachedToWindow(view)) {
                    if (context == null || !(context instanceof Activity)) {
                        return false;
                    }
                    ((Activity) context).openContextMenu(view);
                    return true;
                }
                return false;
            }
        });

        pictureTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(pictureView, 2);
        return layout;
    }

    @Override
    public void bind(final Object object, int position) throws TaskException {
        final DecoratedMessage item = (DecoratedMessage)object;
        final Message2 msg = item.message;
        // Stored before the picture lookup, so both the lookup here and a later click use this
        // message's conversation.
        groupUri = item.conversationUri;

        ChatMessage chatMsg = null;
        // A message with its own pictureId is looked up directly; an Update message carries the id
        // inside its data instead, which is parsed into a ChatMessage first.
        if (!TextUtils.isEmpty(msg.pictureId)) {
            Alaska.getInstance();
            pictureInfo = Alaska.getBbidModel().getGroupPicture(msg.pictureId, groupUri);
        } else if (msg.contentType == Message2.ContentType.Update) {
            chatMsg = new ChatMessage();
            chatMsg.setPayload(msg.data);
            Alaska.getInstance();
            pictureInfo = Alaska.getBbidModel().getGroupPicture(chatMsg.pictureId, groupUri);
        }

        MessageViewHelper.setTextScale(bodyText, item.textScale.get());
        textBubble.bind(item, imageLoader);

        ChatActivityConfig.BubbleSide side = item.bubbleSide;

        // YES shows the picture; MAYBE and every other state fall through to the status notice in
        // the else branch.
        if (pictureInfo.exists == TriState.YES) {
            MessageViewHelper.setMessageText(msg, bodyText, item.bubbleSide);
            // A PicturePost update replaces the text set just above with the post's own caption.
            if (chatMsg != null && chatMsg.type == ChatMessage.ChatMessageType.PicturePost) {
                bodyText.setText(chatMsg.text);
            }

            // The text bubble is shown only when there is a caption; a picture sent without text
            // leaves bodyText empty and hides the bubble.
            final boolean hasBody = !TextUtils.isEmpty(bodyText.getText());
            setDetailsVisible(hasBody);

            final DecoratedMessage pictureMessage = new DecoratedMessage(msg, hasBody, false, item.conversationUri, side, item.textScale);
            pictureBubble.bind(pictureMessage, imageLoader);
            pictureBubble.getView().setVisibility(View.VISIBLE);

            // Prefers the preview path and falls back to the full media path; for example, an
            // empty previewPath with a set mediaPath loads the mediaPath.
            String picUrl = TextUtils.isEmpty(pictureInfo.previewPath) ? pictureInfo.mediaPath : pictureInfo.previewPath;

            // The box computed for this picture is written straight into pictureView's existing
            // layout params before the load starts.
            final Point box = MessageViewHelper.getPictureTransferSize(this.context, picUrl);
            pictureView.getLayoutParams().width = box.x;
            pictureView.getLayoutParams().height = box.y;

            // The cast requires the holder's context to be an Activity; no load is started once
            // that Activity is finishing.
            boolean isActivityFinishing = ((Activity) context).isFinishing();
            if (!isActivityFinishing) {
                com.bumptech.glide.Glide.with(context)
                        .load(picUrl)
                        .into(pictureTarget);
            }
        } else {
            final Resources resources = bodyText.getResources();
            bodyText.setTextColor(resources.getColor(side.textColorRes));
            // MAYBE means the record is still loading and gets the loading text and the read icon;
            // any other non-YES state gets the not-available text and the retracted icon.
            bodyText.setText(resources.getString(pictureInfo.exists == TriState.MAYBE ? R.string.group_conversation_picture_loading : R.string.group_conversation_picture_not_available));

            final MessageViewHelper.MessageIcon icon = (pictureInfo.exists == TriState.MAYBE ? MessageViewHelper.MessageIcon.MESSAGE_ICON_READ : MessageViewHelper.MessageIcon.MESSAGE_ICON_RETRACTED);
            final ImageView messageStatus = textBubble.statusView;
            // The bubble may have no status view, so the icon is applied only when one exists.
            if (messageStatus != null) {
                MessageViewHelper.applyIcon(messageStatus, item.textScale.get(), icon);
            }
            // The notice always shows in the text bubble, and the picture bubble is taken out of
            // layout with GONE rather than left as empty space.
            setDetailsVisible(true);
            pictureBubble.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void recycle() {
        textBubble.recycle();
        pictureBubble.recycle();
        // The image is cleared and the view cleaned up here because detach-time cleanup was turned
        // off in createView.
        ImageRecycler.clear(pictureView);
        pictureView.cleanup();
        bodyText.setText(null);
    }

    /**
     * Controls only the text bubble; bind sets the picture bubble's visibility directly.
     */
    private void setDetailsVisible(boolean visible) {
        textBubble.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
