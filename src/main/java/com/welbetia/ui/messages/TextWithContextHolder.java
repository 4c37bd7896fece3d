/*
 * Renders a text message that carries a MessageContext: the body text plus a label, and for some
 * types a photo, describing the context such as an avatar, display name, shared photo, quote or
 * now-playing entry. createView inflates the layout into a wide or narrow bubble and registers
 * both text views with the bubble for styling. For outgoing bubbles it also adds a long-press
 * context menu and tap-to-copy. bind looks up the context by message.contextId in the main model
 * and picks the label text, typeface and photo for that context type. recycle clears the texts,
 * the photo and the copy text.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.model.SharedPhoto;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;

import java.util.Collections;
import java.util.List;

public final class TextWithContextHolder implements BindableItem, BubbleHandler {

    private final boolean incoming;

    private LinkifyTextView bodyText;
    private LinkifyTextView contextLabel;
    private BubbleHolder bubble;

    private final Context context;
    /**
     * Used only by avatar contexts, to look up the contact whose avatar an outgoing message shows.
     */
    private final String userId;
    private View bubbleView;
    private AvatarView contextPhoto;
    /**
     * Copy text of the bound message. The tap listener reads it at click time; it is null after
     * recycle.
     */
    private String copyText;

    @Override
    public void bind(final Object object, final int position) throws TaskException {
        // The object must be a MessageItem, or the cast throws ClassCastException.
        MessageItem decorated = (MessageItem) object;
        Message2 message = decorated.message;
        copyText = message.getCopyText();

        // Returns before the bubble is bound, so the views keep whatever they last showed.
        if (message.exists != TriState.YES) {
            AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
            return;
        }

        float scale = decorated.fontScale.get();

        bubble.bind(decorated);

        DataStore model = Alaska.getMainModel();

        MessageContext messageContext = model.getMessageContext(message.contextId);

        MessageViewHelper.applyTextStyle(message, bodyText, decorated.searchContext, scale);

        // contextLabel is assigned in createView, so this check only fails if bind runs before
        // createView.
        if (contextLabel != null) {
            String text = "";

            // Each case sets the photo's visibility alongside the label text. Cases that hide the
            // photo leave its content untouched, and recycle clears it.
            switch (messageContext.type) {
                case Avatar:
                    // Incoming messages show the local user's avatar, while outgoing ones show the
                    // avatar of the contact given by userId.
                    Contact2 contact = incoming ? model.getMyUser() : model.getContact(userId);
                    contextPhoto.setContent(contact);
                    contextPhoto.setLimitedLengthAnimation(false);
                    contextPhoto.setVisibility(View.VISIBLE);
                    text = context.getString(R.string.message_with_context_avatar);
                    break;
                case DisplayName:
                    contextPhoto.setVisibility(View.GONE);
                    text = context.getString(R.string.message_with_context_display_name) + " " + messageContext.value;
                    break;
                case PersonalMessage:
                    contextPhoto.setVisibility(View.GONE);
                    text = context.getString(R.string.message_with_context_personal_message) + " " + messageContext.value;
                    break;
                case SharedPhoto:
                    contextPhoto.setVisibility(View.VISIBLE);
                    SharedPhoto sharedPhoto = model.getSharedPhoto(messageContext.value);
                    // A missing record, an availability other than YES, or an empty path all fall
                    // back to the attach-picture icon with the plain shared-photo label.
                    if (sharedPhoto == null || sharedPhoto.available != TriState.YES || TextUtils.isEmpty(sharedPhoto.path)) {
                        contextPhoto.setContent(R.drawable.ic_attach_picture);
                        text = Alaska.getInstance().getResources().getString(R.string.message_with_context_sharedphoto);
                    } else {
                        contextPhoto.setContent(new AvatarContent(context.getResources(), sharedPhoto.path));
                        if (!TextUtils.isEmpty(sharedPhoto.caption)) {
                            // With a caption, the attachment format string combines the
                            // shared-photo label and the caption. Without one, only the label is
                            // shown.
                            text = Alaska.getInstance().getResources().getString(R.string.message_with_context_attachment_text, Alaska.getInstance().getResources().getString(R.string.message_with_context_sharedphoto), sharedPhoto.caption);
                        } else {
                            text = Alaska.getInstance().getResources().getString(R.string.message_with_context_sharedphoto);
                        }
                    }
                    break;
                case RealtimeLocation:
                    contextPhoto.setVisibility(View.GONE);
                    text = context.getString(R.string.glympse_sent);
                    break;
                case RealtimeLocationRequest:
                    contextPhoto.setVisibility(View.GONE);
                    text = context.getString(R.string.glympse_request_sent);
                    break;
                case NowPlayingMessage:
                    contextPhoto.setContent(R.drawable.filetype_music);
                    contextPhoto.setVisibility(View.VISIBLE);
                    text = context.getString(R.string.message_with_context_now_playing) + " " + messageContext.value;
                    break;
                case Quote:
                    contextPhoto.setVisibility(View.GONE);
                    // In a private chat only the quoted text is shown. Otherwise the quote's
                    // source and text are both formatted in. optString gives "" for a missing key.
                    boolean hideSource = ConversationUtil.isPrivateChat(model.getConversation(MessageFormatter.conversationUri(message.conversationId)));
                    text = hideSource ? context.getString(R.string.quote_message_label, messageContext.quote.optString("text"))
                            : context.getString(R.string.message_with_context_quote, messageContext.quote.optString("source"), messageContext.quote.optString("text"));
                    break;
                // An unknown type is only logged. The label is then set to the empty string that
                // text started with.
                default:
                    AppLogger.logError("TextWithContextHolder Unhandled context type: " + messageContext.type);
                    break;
            }

            // Only quotes are italic. Every other type resets the typeface to normal, because a
            // recycled view may still be italic from a previous quote.
            if (messageContext.type == MessageContext.MessageContextType.Quote) {
                contextLabel.setTypeface(null, Typeface.ITALIC);
            } else {
                contextLabel.setTypeface(null, Typeface.NORMAL);
            }

            // The label uses the same font scale as the body.
            MessageViewHelper.setTextScale(contextLabel, scale);
            contextLabel.setText(text);
        }
    }

    public TextWithContextHolder(final Context context, final boolean incoming, final String userId) {
        this.incoming = incoming;
        this.context = context;
        this.userId = userId;
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup parent) {
        if (incoming) {
            bubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        }
        else {
            bubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }

        bubbleView = bubble.inflateContent(inflater, R.layout.chat_bubble_message_with_context, true);

        bodyText = (LinkifyTextView) bubbleView.findViewById(R.id.message_body);
        bodyText.setPenetrateContextMenuTouchEvent(true);
        contextPhoto = (AvatarView) bubbleView.findViewById(R.id.message_context_photo);
        contextLabel = (LinkifyTextView) bubbleView.findViewById(R.id.message_context_label);
        contextLabel.setPenetrateContextMenuTouchEvent(true);

        // Both text views are registered before styleTextViews so that one call styles them both.
        bubble.registerTextView(bodyText);
        bubble.registerTextView(contextLabel);
        bubble.styleTextViews();

        if (!this.incoming) {
            // Opening a context menu needs an Activity, so with any other context no long-press
            // listener is set.
            if (context instanceof Activity) {
                bubbleView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        if (view == null) {
                            return false;
                        }

                        ((Activity) context).openContextMenu(view);
                        return true;
                    }
                });
            }

            bubbleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (copyText != null) {
                        PassphraseUtil.copyToClipboard(context, copyText);
                    }
                }
            });
        }

        return bubble.getView();
    }

    @Override
    public void recycle() {
        bubble.recycle();

        bodyText.setText(null);
        contextLabel.setText(null);
        // Clears the photo so a recycled holder does not briefly show the previous item's avatar
        // or shared photo.
        contextPhoto.clear();
        copyText = null;
    }

    @Override
    public List<View> getViews() {
        return Collections.singletonList(bubbleView);
    }
}
