/*
 * Picks status icons and drawables for messages from their direction, type, recall state and
 * delivery state, and sizes message text, icons and image bubbles for the chat screens. The
 * MessageIcon enum pairs each status with a view tag and drawables. resolveIcon and the other icon
 * methods choose a constant, then write its drawable and tag onto an ImageView. Text and icon
 * sizes all multiply one static scale value, so setScale has to run before setTextScale,
 * setHeightScale or setWidthScale, or every size comes out as zero. Image sizes are read from the
 * file's bounds only, swapped for EXIF rotations of 90 or 270, then fitted to dimension resources.
 */
package com.welbetia.ui.messages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;

import com.welbetia.model.Conversation;
import com.welbetia.model.Conversation2;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.model.Message2;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.activities.ChatActivityConfig.BubbleSide;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;

import java.io.File;

import id.delta.utils.chat.Chats;

/**
 * {@link MessageViewHelper} is a static class that provides
 * several helper methods for working with Message views:
 * <ul>
 *     <li>Setting scale for different devices/densities.</li>
 *     <li>Resolving Icons for given Messages, applying them to a view</li>
 *     <li>Resolving size data for Conversation configurations</li>
 *     <li>Applying Conversation text style</li>
 * </ul>
 */
public final class MessageViewHelper {

    /**
     * Each constant carries a tag string, the drawable that the icon methods here put on the view,
     * and an alternate drawable. Alternates are shared, e.g. UNREAD and DELIVERED both use
     * ic_delivered, so the alternate alone does not identify the status.
     */
    public enum MessageIcon {
        MESSAGE_ICON_UNREAD("message_icon_unread", R.drawable.ic_item_message_unread, R.drawable.ic_delivered),
        MESSAGE_ICON_READ("message_icon_read", R.drawable.ic_item_message_read, R.drawable.ic_read),
        MESSAGE_ICON_PENDING("message_icon_pending", R.drawable.ic_item_message_clock, R.drawable.ic_sending),
        MESSAGE_ICON_SENT("message_icon_sent", R.drawable.ic_item_message_sent, R.drawable.ic_sent),
        MESSAGE_ICON_SENDING("message_icon_sending", R.drawable.ic_item_message_sending, R.drawable.ic_sending),
        MESSAGE_ICON_DELIVERED("message_icon_delivered", R.drawable.ic_item_message_delivered, R.drawable.ic_delivered),
        MESSAGE_ICON_FAIL("message_icon_fail", R.drawable.ic_item_message_fail, R.drawable.ic_failed),
        MESSAGE_ICON_R("message_icon_r", R.drawable.ic_item_message_r, R.drawable.ic_read),
        MESSAGE_ICON_PING("message_icon_ping", R.drawable.ic_item_message_ping, R.drawable.ic_item_message_ping),
        MESSAGE_ICON_BROADCAST_READ("message_icon_broadcast_read", R.drawable.ic_item_message_broadcast_read, R.drawable.ic_item_message_broadcast_read),
        MESSAGE_ICON_BROADCAST_UNREAD("message_icon_broadcast_unread", R.drawable.ic_item_message_broadcast_unread, R.drawable.ic_item_message_broadcast_unread),
        MESSAGE_ICON_R_PARTIAL("message_icon_r_partial", R.drawable.ic_item_message_r_partial, R.drawable.ic_item_message_r_partial),
        MESSAGE_ICON_DELIVERED_PARTIAL("message_icon_delivered_partial", R.drawable.ic_item_message_delivered_partial, R.drawable.ic_item_message_delivered_partial),
        MESSAGE_ICON_RETRACTED("message_icon_retracted", R.drawable.msg_retract, R.drawable.msg_retract);

        /**
         * Every icon method here sets this with setTag, so a view's tag names the status it last
         * drew.
         */
        final String tag;
        final int    imageRes;
        /**
         * For the last six constants this equals imageRes.
         */
        public final int alternateRes;
        /** The icon's drawable, under the name the chat list uses. */
        public final int resId;

        MessageIcon (String tag, int imageRes, int alternateRes) {
            this.tag = tag;
            this.imageRes = imageRes;
            // resId and imageRes are assigned from the same argument, so they always hold the same
            // drawable.
            this.resId = imageRes;
            this.alternateRes = alternateRes;
        }
    }

    /**
     * Pixels per unit for all scaling methods. It is a static default of 0 until setScale runs, so
     * sizes computed before then are 0, and one value is shared by every caller in the process.
     */
    private static int scale;

    /**
     * Starts from READ, so any state that no branch matches yields READ. It splits first on
     * direction, then recall state, then type, then delivery state. Example: an outgoing,
     * unrecalled, non-broadcast message that is Delivered and partial gives DELIVERED_PARTIAL for
     * a group, but READ when isSingleRecipient is true.
     */
    public static MessageIcon resolveIcon(boolean isSingleRecipient, Message2 message) {
        Message2.DeliveryState deliveryState = message.deliveryState;
        MessageIcon iconResId = MessageIcon.MESSAGE_ICON_READ;

        if (message.incoming) {

            // Incoming messages show retracted only for exactly Recalled. Other non-Unspecified
            // recall states fall through to the type checks.
            if (message.recallState == Message2.MessageState.Recalled) {
                iconResId = MessageIcon.MESSAGE_ICON_RETRACTED;
            } else if (Message2.MessageType.Broadcast == message.type) {
                iconResId = deliveryState == Message2.DeliveryState.Read ?
                        MessageIcon.MESSAGE_ICON_BROADCAST_READ :
                        MessageIcon.MESSAGE_ICON_BROADCAST_UNREAD;
            } else if (Message2.MessageType.Ping == message.type) {
                iconResId = MessageIcon.MESSAGE_ICON_PING;
            } else {
                iconResId = deliveryState == Message2.DeliveryState.Read ?
                        MessageIcon.MESSAGE_ICON_READ :
                        MessageIcon.MESSAGE_ICON_UNREAD;
            }
        } else {
            // Outgoing messages show retracted for any recall state other than Unspecified. This
            // check comes before the broadcast test, so a recalled outgoing broadcast shows
            // retracted.
            if (message.recallState != Message2.MessageState.Unspecified) {
                iconResId = MessageIcon.MESSAGE_ICON_RETRACTED;
            } else if (Message2.MessageType.Broadcast == message.type) {
                iconResId = deliveryState == Message2.DeliveryState.Read ?
                        MessageIcon.MESSAGE_ICON_BROADCAST_READ :
                        MessageIcon.MESSAGE_ICON_BROADCAST_UNREAD;
            } else {

                // The outgoing side has no ping check, so an outgoing ping gets its icon from its
                // delivery state like any other message.
                if (deliveryState == Message2.DeliveryState.Pending) {
                    iconResId = MessageIcon.MESSAGE_ICON_PENDING;
                } else if (deliveryState == Message2.DeliveryState.Sending) {
                    iconResId = MessageIcon.MESSAGE_ICON_SENDING;
                } else if (deliveryState == Message2.DeliveryState.Sent) {
                    iconResId = MessageIcon.MESSAGE_ICON_SENT;
                } else if (deliveryState == Message2.DeliveryState.Read) {
                    // For a single recipient, Read and Delivered both give READ. Only group
                    // messages tell them apart and mark partial receipt.
                    if (isSingleRecipient) {
                        iconResId = MessageIcon.MESSAGE_ICON_READ;
                    } else {
                        iconResId = message.partial
                                ? MessageIcon.MESSAGE_ICON_R_PARTIAL
                                : MessageIcon.MESSAGE_ICON_R;
                    }
                } else if (deliveryState == Message2.DeliveryState.Delivered) {
                    if (isSingleRecipient) {
                        iconResId = MessageIcon.MESSAGE_ICON_READ;
                    } else {
                        iconResId = message.partial
                                ? MessageIcon.MESSAGE_ICON_DELIVERED_PARTIAL
                                : MessageIcon.MESSAGE_ICON_DELIVERED;
                    }
                } else if (deliveryState == Message2.DeliveryState.Failed) {
                    iconResId = MessageIcon.MESSAGE_ICON_FAIL;
                }
            }
        }

        return iconResId;
    }

    /**
     * Updates the message with correct status icon based on message state (draft, sending, read, sent, etc...)
     *
     * @param statusIcon The view for the icon to be updated.
     */
    public static void updateStatusIcon(boolean isSingleRecipient, Message2 message, final ImageView statusIcon) {
        // Only the primary drawable is drawn, and the tag records which status was chosen.
        MessageIcon iconResId = resolveIcon(isSingleRecipient, message);

        statusIcon.setImageResource(iconResId.imageRes);
        statusIcon.setTag(iconResId.tag);

        AppLogger.logVerbose("Update view for message: " + message.messageId + ", status icon: " + iconResId.toString() + MessageViewHelper.class );
    }

    /**
     * Sets message status icon properly based on message state (draft, sending, read, sent, etc...)
     *
     * @param statusIcon The view for the icon to be updated.
     */
    public static void applyStatusIcon(Conversation2 conversation, Message2 message, ImageView statusIcon) {
        MessageIcon iconResId;
        // Any recall state other than Unspecified defers to resolveIcon. For an incoming message
        // whose state is not exactly Recalled, that still yields a type- or delivery-based icon
        // rather than retracted.
        if (message.recallState != Message2.MessageState.Unspecified) {
            iconResId = resolveIcon(true, message);
        } else {
            if(message.incoming) {
                // Incoming icons follow the conversation's read flag, not the message's own
                // delivery state.
                if(conversation.read) {
                    iconResId = MessageIcon.MESSAGE_ICON_READ;
                } else {
                    iconResId = MessageIcon.MESSAGE_ICON_UNREAD;
                }
            } else {

                Message2.DeliveryState state = message.deliveryState;
                if (state == Message2.DeliveryState.Pending) {
                    iconResId = MessageIcon.MESSAGE_ICON_PENDING;
                } else if (state == Message2.DeliveryState.Sending) {
                    iconResId = MessageIcon.MESSAGE_ICON_SENDING;
                } else if (state == Message2.DeliveryState.Sent) {
                    iconResId = MessageIcon.MESSAGE_ICON_SENT;
                } else if (state == Message2.DeliveryState.Delivered) {
                    iconResId = MessageIcon.MESSAGE_ICON_DELIVERED;
                } else if (state == Message2.DeliveryState.Failed) {
                    iconResId = MessageIcon.MESSAGE_ICON_FAIL;
                } else {
                    // Read and any other unlisted state fall back to the conversation flag: R when
                    // read, DELIVERED otherwise. Unlike resolveIcon, the partial flag and
                    // recipient count play no part here.
                    iconResId = conversation.read ? MessageIcon.MESSAGE_ICON_R : MessageIcon.MESSAGE_ICON_DELIVERED;
                }
            }
        }

        statusIcon.setImageResource(iconResId.imageRes);
        statusIcon.setTag(iconResId.tag);
    }

    /**
     * Sets message retraction icon based on ChatItemType.
     *
     * @param statusIcon The view for the icon to be updated.
     */
    public static void setRetractionIcon(Message2 chatItem, ImageView statusIcon) {
        MessageIcon iconResId;
        // Keys on chatItemType; the overload at the end of the class keys on recallState instead.
        if(chatItem.chatItemType == Message2.ChatItemType.Recalled) {
            iconResId = MessageIcon.MESSAGE_ICON_RETRACTED;
        } else {
            iconResId = MessageIcon.MESSAGE_ICON_READ;
        }

        statusIcon.setImageResource(iconResId.imageRes);
        statusIcon.setTag(iconResId.tag);
    }

    /**
     * Applies an icon to a view, also sets the view scale so that the aspect ratio
     * of the provided drawable is preserved.
     */
    public static void applyIcon(ImageView view, float dim, MessageIcon iconData) {
        view.setImageResource(iconData.imageRes);
        view.setTag(iconData.tag);
        // Only the height changes; the width keeps its layout value. Example: scale 10 and dim 2
        // give round(10 × 2 × 1.35) = 27 px.
        setHeightScale(view, dim);
    }

    /**
     * Colour and text are chosen by separate checks. Colour is highlight for broadcasts. For
     * messages with a recall state set, it is the text colour when that state is Failed and
     * highlight otherwise. All other messages use the text colour. Text is the fixed ping text for
     * pings and the raw text for broadcasts and unrecalled messages. Remaining messages are
     * formatted through MessageFormatter with the main model.
     */
    public static void applyTextStyle(Message2 message, TextView text, BubbleSide bubbleStyle, float textSize) {
        text.getResources();
        Resources r = text.getResources();
        if (Message2.MessageType.Broadcast == message.type) {
            text.setTextColor(ContextCompat.getColor(text.getContext(), bubbleStyle.highlightColorRes));
        }  else if (Message2.MessageState.Unspecified != message.recallState ) {
            text.setTextColor(r.getColor(message.recallState == Message2.MessageState.Failed ? bubbleStyle.textColorRes : bubbleStyle.highlightColorRes));
        } else {
            text.setTextColor(r.getColor(bubbleStyle.textColorRes));
        }
        // The size is the shared scale times textSize in raw pixels. For example, scale 3 and size
        // 14 give 42 px.
        setTextScale(text, textSize);
        text.setLinkTextColor(ContextCompat.getColor(text.getContext(), bubbleStyle.highlightColorRes));

        // Because this check is separate from the colour branch, a ping with a recall state set
        // gets the ping text but the recall colour.
        if (Message2.MessageType.Ping == message.type) {
            text.setText(Chats.setPingText());
        } else if (Message2.MessageType.Broadcast == message.type || Message2.MessageState.Unspecified == message.recallState ) {
            text.setText(message.text);
        } else {
            // Reached only for non-ping, non-broadcast messages whose recall state is not
            // Unspecified.
            com.welbetia.model.MainModel as = Alaska.getMainModel();
            text.setText(com.welbetia.conversation.format.MessageFormatter.messageText(text.getContext(), as, message));
        }
    }

    /**
     * Sets message text.
     *
     * @param chatText The view for the text to be updated.
     */
    public static void setMessageText(Message2 message, TextView chatText, BubbleSide bubbleStyle) {
        // This is a resolved colour value, not a resource id, which is what
        // setMessageTextWithColor expects as textColor.
        int colorResId = ContextCompat.getColor(chatText.getContext(), bubbleStyle.textColorRes);
        setMessageTextWithColor(message, chatText, bubbleStyle, colorResId);
    }

    /**
     * Sets message text with a particular color.
     *
     * @param text        The view for the text to be updated.
     * @param textColor The color to paint the message text.
     */
    public static void setMessageTextWithColor(Message2 message, TextView text, BubbleSide bubbleStyle, int textColor) {
        // A recalled chat item ignores both the caller's colour and the message text. It shows the
        // recalled string in the highlight colour. Link colour is set for every path.
        Resources r = text.getResources();
        text.setLinkTextColor(ContextCompat.getColor(text.getContext(), bubbleStyle.highlightColorRes));

        if (Message2.ChatItemType.Recalled == message.chatItemType) {
            text.setTextColor(ContextCompat.getColor(text.getContext(), bubbleStyle.highlightColorRes));
            text.setText(r.getText(R.string.conversation_message_recalled));
        } else {

            // if the message is a chat log message, take the text from the ChatLogUtils resources & change the color
            String messageText = message.text;
            // A chat log message replaces its text with the ChatLogUtils string. Reassigning
            // textColor makes the status colour override the colour the caller passed.
            if (ChatLogUtils.isChatLog(message.text)) {
                messageText = ChatLogUtils.getChatLogText(text.getResources());
                textColor = ContextCompat.getColor(text.getContext(), bubbleStyle.statusColorRes);
            }

            text.setTextColor(textColor);

            text.setText(messageText);
        }
    }

    /**
     * Sets message text sized in textHolder.
     *
     * @param text        The view for the text to be updated.
     * @param textSize    The size for text to be scaled to.
     */
    public static void setMessageTextSized(Message2 message, TextView text, BubbleSide bubbleStyle, float textSize) {
        // Scaling comes first, then setMessageText applies the text and colours, so the recalled
        // and chat-log handling holds here too.
        setTextScale(text, textSize);
        setMessageText(message, text, bubbleStyle);
    }


    /**
     * Returns Point with proper resolution per pixel for any picture transfer
     */
    public static Point getPictureTransferSize(Context context, String imagePath) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight from the file header without allocating
        // pixels. If the file cannot be decoded, BitmapFactory leaves both at -1.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bitmapOptions);
        int imageHeight = bitmapOptions.outHeight;
        int imageWidth = bitmapOptions.outWidth;

        int orientation = ImageUtil.getExifOrientation(imagePath);
        // A 90 or 270 EXIF rotation means the picture displays rotated, so width and height swap.
        // Example: a stored 4000×3000 image with 90 is treated as 3000×4000, which is portrait.
        if (orientation == 90 || orientation == 270) {
            imageHeight = bitmapOptions.outWidth;
            imageWidth = bitmapOptions.outHeight;
        }

        return getPictureTransferSizeFor(context, imageWidth, imageHeight);
    }

    /**
     * Bounds start as a square of the short size. The x side grows to the long size when the ratio
     * is at least 4:3, and the y side grows when it is at most 3:4. Anything between stays square.
     * Cross-multiplying integers avoids division. Example: 1600×1200 gives 4800 ≥ 4800, so
     * landscape. 1000×1000 passes neither test, so square.
     */
    public static Point getPictureTransferSizeFor(Context context, int imageWidth, int imageHeight) {
        int picture_transfer_dimension_size_short =  context.getResources().getDimensionPixelSize(R.dimen.picture_transfer_image_dimension_size_short);
        int picture_transfer_dimension_size_long =  context.getResources().getDimensionPixelSize(R.dimen.picture_transfer_image_dimension_size_long);
        Point bounds = new Point(picture_transfer_dimension_size_short, picture_transfer_dimension_size_short);
        // Both tests are inclusive, so exactly 4:3 counts as landscape and exactly 3:4 as
        // portrait.
        if ( imageWidth * 3 >= imageHeight * 4) {
            //Landscape
            bounds.x = picture_transfer_dimension_size_long;
        } else if  ( imageWidth * 4 <= imageHeight * 3) {
            //Portrait
            bounds.y = picture_transfer_dimension_size_long;
        }
        return bounds;
    }

    /**
     * Returns Point with proper resolution per pixel for any sent image in the conversation.
     */
    public static Point getChatBubbleSize(Context context, String imagePath) {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        // The same header-only decode and EXIF swap as getPictureTransferSize.
        BitmapFactory.decodeFile(imagePath, bitmapOptions);
        int imageHeight = bitmapOptions.outHeight;
        int imageWidth = bitmapOptions.outWidth;

        int orientation = ImageUtil.getExifOrientation(imagePath);
        if (orientation == 90 || orientation == 270) {
            imageHeight = bitmapOptions.outWidth;
            imageWidth = bitmapOptions.outHeight;
        }

        return getChatBubbleSizeFor(context, imageWidth, imageHeight);
    }

    /**
     * Width is always the holder width. Height equals it for ratios up to 1 (square or portrait).
     * Height is width divided by the ratio for ratios up to 1.78, and width divided by 1.78 beyond
     * that. Example: holder 300 with 1600×900 (ratio 1.777) gives height 168; 3000×1000 (ratio 3)
     * is capped to (int)(300 / 1.78) = 168. A zero height makes the ratio Infinity, which is
     * capped, or NaN for 0×0, which fails both tests and stays square.
     */
    public static Point getChatBubbleSizeFor(Context context, int imageWidth, int imageHeight) {
        float widthByHeightPercent = (float)imageWidth/(float)imageHeight;
        int withWidth =  context.getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_image_holder_width);
        int withHeight = withWidth;
        Point bounds = new Point(withWidth, withHeight);

        // The ratio is float division, so 1.78 is the widest shape shown before the height stops
        // shrinking.
        if (widthByHeightPercent > 1.78f) {
            //Landscape
            withHeight = (int) (withWidth/1.78f);
            bounds.set(withWidth, withHeight);
        } else if  ( widthByHeightPercent > 1.0) {
            //Landscape
            withHeight = (int)(withWidth/widthByHeightPercent);
            bounds.set(withWidth, withHeight);
        }
        return bounds;
    }

    public static void setTextScale(TextView view, float scaleFactor) {
        // The unit is raw pixels, so scale must already be in pixels per unit of scaleFactor.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * scaleFactor);
    }

    public static void setHeightScale(ImageView view, float dim) {
        if (view != null) {
            // The 1.35 factor makes heights 35% larger than setWidthScale gives for the same dim.
            // For example, scale 10 and dim 2 give 27 px here and 20 px there. A null view is
            // skipped.
            int scaledDim = Math.round(scale * dim * 1.35f);
            view.getLayoutParams().height = scaledDim;
        }
    }

    public static void setWidthScale(ImageView view, float dim) {
        if (view != null) {
            // Width is the plain product, e.g. scale 10 and dim 2 give 20 px. The view's existing
            // layout params are changed in place.
            int scaledDim = Math.round(scale * dim);
            view.getLayoutParams().width = scaledDim;
        }
    }

    public static void setScale(int scaleFactor) {
        // Later calls to the scaling methods in any screen use this value.
        scale = scaleFactor;
    }

    public static void setOnClickCopy(final String text, View view) {
        // The text is captured when the listener is set, so clicks copy that value, not later
        // changes. The new listener replaces any click listener already on the view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassphraseUtil.copyToClipboard(v.getContext(), text);
            }
        });
    }

    /**
     * Helper function to set message trident icon's drawable resource
     *
     * @param res       Drawable resources
     * @param message   Message to be used for getting proper trident icon
     * @param draft     Draft string
     * @return Drawable
     */
    public static Drawable getMessageDrawable(Resources res, Message2 message, String draft, Conversation convo) {
        // The checks run in this order: a non-empty draft, then any set recall state, then call
        // events, then broadcast read or unread, then delivery state. States that match nothing
        // fall back to the available icon.
        int drawableId;

        if (!TextUtils.isEmpty(draft)) {
            drawableId = R.drawable.ic_item_message_draft;
        } else if (message.recallState != Message2.MessageState.Unspecified) {
            drawableId = R.drawable.msg_retract;
        } else if (message.type == Message2.MessageType.CallEvent) {
            drawableId = R.drawable.ic_item_message_available;
        } else {
            if (message.type == Message2.MessageType.Broadcast) {
                drawableId = (message.deliveryState == Message2.DeliveryState.Read) ? R.drawable.ic_item_message_broadcast_read : R.drawable.ic_item_message_broadcast_unread;
            } else {

                if (message.deliveryState == Message2.DeliveryState.Sending) {
                    if (message.type == Message2.MessageType.PictureTransfer || (message.type == Message2.MessageType.FileTransfer)) {
                        // A sending transfer with an empty path shows the available icon without
                        // looking the file up. With a path, it shows the voice-note or file icon
                        // depending on the stored file.
                        if (!TextUtils.isEmpty(message.filePath)){
                            File file = Alaska.getMainModel().getFile(message.filePath);
                            if (StorageUtil.isVoiceNote(file)) {
                                drawableId = R.drawable.ic_item_voicenote;
                            } else {
                                drawableId = R.drawable.ic_item_message_file;
                            }
                        } else {
                            drawableId = R.drawable.ic_item_message_available;
                        }
                    } else {
                        drawableId = R.drawable.ic_item_message_sending;
                    }
                } else if (message.deliveryState == Message2.DeliveryState.Sent) {
                    drawableId = R.drawable.ic_item_message_sent;
                } else if (message.deliveryState == Message2.DeliveryState.Read) {
                    // When the conversation hides receipts and the main model does not show them,
                    // Read and Delivered both collapse to the plain read icon. Otherwise they get
                    // R or DELIVERED, with partial variants.
                    if (convo.hideReceipts && !Alaska.getMainModel().showsReceipts()) {
                        drawableId = R.drawable.ic_item_message_read;
                    } else {
                        drawableId = message.partial ? R.drawable.ic_item_message_r_partial : R.drawable.ic_item_message_r;
                    }
                } else if (message.deliveryState == Message2.DeliveryState.Delivered) {
                    if (convo.hideReceipts && !Alaska.getMainModel().showsReceipts()) {
                        drawableId = R.drawable.ic_item_message_read;
                    } else {
                        drawableId = message.partial ? R.drawable.ic_item_message_delivered_partial : R.drawable.ic_item_message_delivered;
                    }
                } else if (message.deliveryState == Message2.DeliveryState.Failed) {
                    drawableId = R.drawable.ic_item_message_fail;
                } else if (message.deliveryState == Message2.DeliveryState.Pending) {
                    drawableId = R.drawable.ic_item_message_clock;
                } else {
                    drawableId = R.drawable.ic_item_message_available;
                }
            }
        }

        return res.getDrawable(drawableId);
    }

    /**
     * Helper function to set message trident icon based on its read state
     *
     * @param res           Resources
     * @param message       Message
     * @return Drawable
     */
    public static Drawable getMessageDrawableForState(Resources res, Message2 message, boolean isSingleRecipient) {
        int drawableId;
        if (!isSingleRecipient) {
            drawableId = R.drawable.ic_item_message_draft;
        } else if (message.recallState == Message2.MessageState.Recalled || message.type == Message2.MessageType.Shred) {
            drawableId = R.drawable.msg_retract;
        } else if (message.type == Message2.MessageType.Ping) {
            drawableId = R.drawable.ic_item_message_ping;
        } else if (message.type == Message2.MessageType.CallEvent) {
            drawableId = R.drawable.ic_item_message_available;
        } else {
            // Transfers show the voice-note or file icon regardless of delivery state or
            // direction.
            if (message.type == Message2.MessageType.PictureTransfer || (message.type == Message2.MessageType.FileTransfer)) {
                File file = Alaska.getMainModel().getFile(message.filePath);
                if (StorageUtil.isVoiceNote(file)) {
                    drawableId = R.drawable.ic_item_voicenote;
                } else {
                    drawableId = R.drawable.ic_item_message_file;
                }
            } else {
                // Other messages show read or unread, with broadcast variants, from the delivery
                // state alone.
                if (message.deliveryState == Message2.DeliveryState.Read) {
                    drawableId = message.type == Message2.MessageType.Broadcast ? R.drawable.ic_item_message_broadcast_read : R.drawable.ic_item_message_read;
                } else {
                    drawableId = message.type == Message2.MessageType.Broadcast ? R.drawable.ic_item_message_broadcast_unread : R.drawable.ic_item_message_unread;
                }
            }
        }
        return res.getDrawable(drawableId);
    }

    /**
     * Helper function to set message trident icon based on its last outgoing message delivery state.
     * Return a default drawable if none of the delivery state matched.
     *
     * @param res      Resources
     * @param message  Message
     * @param drawable Default drawable
     * @return Drawable
     */
    public static Drawable applyStatusDrawable(Resources res, Message2 message, Drawable drawable) {
        // A flagged, failed key exchange for the sender overrides everything with the fail icon.
        // Incoming messages get an empty drawable when read and the unread icon otherwise.
        // Outgoing messages map their delivery state, and an unmatched state returns the caller's
        // drawable unchanged, so that argument is the fallback.
        final KeyExchangeRecord record = PassphraseUtil.getKeyExchangeRecord(message.senderUri);
        if (record.flagged == TriState.YES && PassphraseUtil.isFailed(record)) {
            drawable = res.getDrawable(R.drawable.ic_item_message_fail);
        } else if (message.incoming) {
            if (message.deliveryState == Message2.DeliveryState.Read) {
                drawable = res.getDrawable(R.drawable.ic_item_empty); // Empty
            } else {
                drawable = res.getDrawable(R.drawable.ic_item_message_unread);
            }
        } else {
            if (message.deliveryState == Message2.DeliveryState.Pending) {
                drawable = res.getDrawable(R.drawable.ic_item_message_clock);
            } else if (message.deliveryState == Message2.DeliveryState.Sending) {
                drawable = res.getDrawable(R.drawable.ic_item_message_sending);
            } else if (message.deliveryState == Message2.DeliveryState.Sent) {
                drawable = res.getDrawable(R.drawable.ic_item_message_sent);
            } else if (message.deliveryState == Message2.DeliveryState.Read) {
                // Outgoing read and delivered use status_ drawables, not the ic_item_ ones the
                // other methods use.
                drawable = res.getDrawable(R.drawable.status_read);
            } else if (message.deliveryState == Message2.DeliveryState.Delivered) {
                drawable = res.getDrawable(R.drawable.status_delivered);
            } else if (message.deliveryState == Message2.DeliveryState.Failed) {
                drawable = res.getDrawable(R.drawable.ic_item_message_fail);
            }
        }
        return drawable;
    }

    public static void setCompoundDrawable(Resources res, InlineImageTextView view, Drawable drawable) {
        // Landscape puts the drawable on the right and portrait on the left. Intrinsic bounds keep
        // the drawable at its own size, and passing null for the other sides clears them.
        boolean isLandscape = UiUtils.isLandscape(res.getConfiguration());
        if (isLandscape) { // put drawable on the right
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }


    /** The retraction icon for a message's recall state: retracted once recalled, read otherwise. */
    public static void setRetractionIcon(Message2.MessageState recallState, ImageView statusIcon) {
        // Gives the same icons as the chatItemType overload but keys on recall state. Only
        // Recalled retracts; any other state, Failed included, shows the read icon.
        MessageIcon iconResId = recallState == Message2.MessageState.Recalled
                ? MessageIcon.MESSAGE_ICON_RETRACTED : MessageIcon.MESSAGE_ICON_READ;
        statusIcon.setImageResource(iconResId.imageRes);
        statusIcon.setTag(iconResId.tag);
    }
}
