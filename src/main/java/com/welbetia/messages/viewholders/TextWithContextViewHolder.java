/*
 * Shows a text message with a context block describing what the message refers to, with photo,
 * user name and label set per MessageContext type. bindContent needs the message to exist, looks
 * up the context by the message's context id, and writes the text into the bubble. It then sets
 * marker padding, photo corners and the per-type context block. clear undoes the per-type changes
 * to line limit, ellipsizing, visibility, photo content and bold range, so the next bind starts
 * from the same state.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Message2;
import com.welbetia.model.SharedPhoto;
import com.welbetia.model.MessageContext;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.zennonix.app.AppLogger;
import com.welbetia.messages.view.BBMTextWithContextView;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.TriState;
import com.welbetia.async.TaskException;

import java.util.Collections;
import java.util.List;

public final class TextWithContextViewHolder extends ChatBubbleViewHolder {
    private BBMTextWithContextView textWithContextView;
    private DataStore dataStore;
    /**
     * The contact whose avatar is shown for an Avatar context when showAvatar is false.
     */
    private String contactId;

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        textWithContextView = new BBMTextWithContextView(getActivity());
        return textWithContextView;
    }

    public TextWithContextViewHolder(Activity activity, DataStore dataStore, boolean incoming, String contactId) {
        super(activity, incoming);
        this.contactId = contactId;
        this.dataStore = dataStore;
    }

    @Override
    public final void bindContent(MessageItem messageItem) throws TaskException {

        Message2 message = messageItem.message;
        if (message.exists != TriState.YES) {
            // Shouldn't ever get here. Nonexistent messages have their own item type.
            AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
            return;
        }
        MessageContext messageContext = dataStore.getMessageContext(message.contextId);

        bubble.messageBody.setText(message.text);
        // Marker padding is reapplied on every bind from two dimension resources; the top and
        // bottom padding are set to zero.
        int leftPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.new_text_with_context_message_block_marker_padding_left);
        int rightPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.new_text_with_context_message_block_marker_padding_right);
        textWithContextView.getMessageBlockMarker().setPadding(leftPadding, 0, rightPadding, 0);

        // One of two corner settings for the context photo is chosen by the is_right_to_left
        // boolean resource.
        if (getActivity().getResources().getBoolean(R.bool.is_right_to_left)) {
            textWithContextView.getMessageContextPhoto().setCorners(9);
        } else {
            textWithContextView.getMessageContextPhoto().setCorners(6);
        }

        // When the view has no label, the whole context block is skipped, including photo content
        // and visibility.
        if (textWithContextView.getMessageContextLabel() != null) {
            // labelRef holds the label part and messageContextRef the full text shown. A type that
            // sets neither leaves both empty.
            String messageContextRef = "";
            String labelRef = "";

            MessageContext.MessageContextType contextType = messageContext.type;
            TextView tv = textWithContextView.getMessageContextLabel();
            // The typeface is set on every bind either way, so a previous Quote cannot leave the
            // label italic and clear does not need to reset it.
            if (contextType == MessageContext.MessageContextType.Quote) {
                tv.setTypeface(null, Typeface.ITALIC);
            } else {
                tv.setTypeface(null, Typeface.NORMAL);
            }

            Resources r = textWithContextView.getResources();
            switch (messageContext.type) {
                // The photo itself is used only when the record is non-null, exists and has a
                // path; otherwise the attach-picture icon is shown and both strings are the plain
                // shared-photo text.
                case SharedPhoto:
                    textWithContextView.getUserName().setVisibility(View.GONE);
                    SharedPhoto sharedPhoto = dataStore.getSharedPhoto(messageContext.value);
                    if (sharedPhoto != null && sharedPhoto.exists == TriState.YES && !TextUtils.isEmpty(sharedPhoto.path)) {
                        textWithContextView.getMessageContextPhoto().setContent(new AvatarContent(this.getActivity().getResources(), sharedPhoto.path));
                        // With a caption, the label is the colon variant and the shown text is the
                        // attachment format filled with that label and the caption; without one,
                        // label and text are the same plain string.
                        if (!TextUtils.isEmpty(sharedPhoto.caption)) {
                            labelRef = r.getString(R.string.new_message_with_context_shared_photo_with_colon);
                            messageContextRef = r.getString(R.string.new_message_with_context_attachment_text, labelRef, sharedPhoto.caption);
                        } else {
                            labelRef = r.getString(R.string.new_message_with_context_shared_photo);
                            messageContextRef = r.getString(R.string.new_message_with_context_shared_photo);
                        }
                    } else {
                        textWithContextView.getMessageContextPhoto().setContent(R.drawable.ic_attach_picture);
                        labelRef = r.getString(R.string.new_message_with_context_shared_photo);
                        messageContextRef = r.getString(R.string.new_message_with_context_shared_photo);
                    }
                    break;

                case Avatar:
                    // showAvatar, from the base class, picks the user's own record over the
                    // contact given to the constructor; the photo is forced visible without a
                    // length limit on its animation.
                    Contact2 avatarContact = showAvatar ? dataStore.getMyUser() : dataStore.getContact(contactId);
                    textWithContextView.getMessageContextPhoto().setContent(avatarContact);
                    textWithContextView.getMessageContextPhoto().setLimitedLengthAnimation(false);
                    textWithContextView.getMessageContextPhoto().setVisibility(View.VISIBLE);
                    textWithContextView.getUserName().setVisibility(View.GONE);

                    labelRef = getActivity().getString(R.string.new_message_with_context_avatar);
                    messageContextRef = labelRef;
                    break;

                // Ellipsizes at the end, inside the three-line limit applied below; clear turns
                // ellipsizing off again.
                case NowPlayingMessage:
                    textWithContextView.getMessageContextLabel().setEllipsize(TextUtils.TruncateAt.END);
                    textWithContextView.getUserName().setVisibility(View.GONE);
                    textWithContextView.getMessageContextPhoto().setContent(R.drawable.filetype_music);
                    textWithContextView.getMessageContextPhoto().setVisibility(View.VISIBLE);
                    labelRef = r.getString(R.string.new_message_with_context_now_playing);
                    // The shown text is the attachment format filled with the label and the
                    // context's value string.
                    messageContextRef = r.getString(R.string.new_message_with_context_attachment_text, labelRef, messageContext.value);
                    break;

                case DisplayName:
                    textWithContextView.getUserName().setVisibility(View.GONE);
                    textWithContextView.getMessageContextPhoto().setVisibility(View.GONE);
                    labelRef = r.getString(R.string.new_message_with_context_display_name);
                    messageContextRef = labelRef;
                    break;

                // Buttons changes nothing here and is also excluded from the label update below.
                case Buttons:
                    break;

                // Both location-style types hide the photo and set a fixed activity string as
                // label and text, leaving the user name as it was.
                case RealtimeLocation:
                    textWithContextView.getMessageContextPhoto().setVisibility(View.GONE);
                    labelRef = getActivity().getString(R.string.glympse_sent);
                    messageContextRef = labelRef;
                    break;

                case RealtimeLocationRequest:
                    textWithContextView.getMessageContextPhoto().setVisibility(View.GONE);
                    labelRef = getActivity().getString(R.string.glympse_request_sent);
                    messageContextRef = labelRef;
                    break;

                case PersonalMessage:
                    textWithContextView.getUserName().setVisibility(View.GONE);
                    textWithContextView.getMessageContextPhoto().setVisibility(View.GONE);
                    labelRef = r.getString(R.string.new_message_with_context_personal_message);
                    messageContextRef = r.getString(R.string.new_message_with_context_attachment_text, labelRef, messageContext.value);
                    break;

                // Unlisted types are only logged, with labelRef and messageContextRef left empty.
                default:
                    AppLogger.logError("NewTextContextPhoto Unhandled context type: " + messageContext.type);
                    break;
            }

            // Quote and Buttons keep whatever the label already holds; every other type gets at
            // most three lines, a bold range and the new text. The range is the label length and
            // the full text length: a 13-character label inside 20-character text passes 13 and
            // 20, and types whose text equals the label pass equal values.
            if (messageContext.type != MessageContext.MessageContextType.Quote && messageContext.type != MessageContext.MessageContextType.Buttons) {
                textWithContextView.getMessageContextLabel().setMaxLines(3);
                textWithContextView.getMessageContextLabel().setBoldRange(true,
                        labelRef.length(),
                        messageContextRef.length());
                textWithContextView.getMessageContextLabel().setText(messageContextRef);
            }
        }
    }

    @Override
    public final boolean isWideBubble() {
        return true;
    }

    /**
     * Restores what individual types change in bindContent: unlimited lines, no ellipsis, user
     * name and photo visible, photo content cleared and bold range off. Padding, corners and
     * typeface are set on every bind, so they are not reset here.
     */
    @Override
    public final void clear() {
        textWithContextView.getMessageContextLabel().setMaxLines(Integer.MAX_VALUE);
        textWithContextView.getMessageContextLabel().setEllipsize(null);
        textWithContextView.getUserName().setVisibility(View.VISIBLE);
        textWithContextView.getMessageContextPhoto().setVisibility(View.VISIBLE);
        textWithContextView.getMessageContextPhoto().clear();
        textWithContextView.getMessageContextLabel().setBoldRange(false, 0, 0);

    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList((View) bubble.container);
    }
}
