/*
 * A full-width chat bubble that inflates either the incoming or the outgoing layout into itself
 * and then binds its child views. Callers then fill it through setters for sender line, time,
 * status icon, body text and top spacing. The sender and status views are looked up optionally,
 * and their setters skip them when the chosen layout does not contain them. Inflation starts from
 * the constructor through the overridable inflateLayout, so a subclass override such as the one
 * that clears the content background runs before the subclass constructor body.
 */
package com.welbetia.messages.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.LinkifyTextView;

/***
 * Chat bubble view inflated from the incoming or the outgoing bubble layout.
 */
@SuppressLint("ViewConstructor")
public class ChatBubble extends FrameLayout {

    @BindView(R.id.container) public View container;

    @BindView(R.id.message_date_status_container) public BBMMessageAndDateLayout dateTimeStatusContainer;

    @BindView(R.id.message_photo) public AvatarView mMessagePhoto;

    @BindView(R.id.message_photo_container) public View mMessagePhotoContainer;

    @BindView(R.id.chat_failed_icon) public View failedIcon;

    // Transparent view on top of the bubble that acts as extra padding.
    // It is hidden for bubbles merged with the one before.
    @BindView(R.id.cheat_padding) View cheatPadding;

    @BindView(R.id.bubble_content) public ViewGroup contentContainer;

    @BindView(R.id.message_body)
    public LinkifyTextView messageBody;

    @BindView(R.id.message_date)
    public TextView messageDate;

    @BindView(R.id.message_status)
    public ImageView messageStatus;

    @BindView(R.id.broadcast_icon)
    public ImageView broadcastIcon;

    // Sender info
    @BindView(R.id.message_sender)
    InlineImageTextView messageSender;

    @BindView(R.id.content_specific_container) public LinearLayout contentContainerParent;

    /**
     * Inflation is done here, so every bound field is set once the constructor returns.
     */
    public ChatBubble(Context context, boolean isIncoming) {
        super(context);
        inflateLayout(context, isIncoming);
    }

    public void inflateLayout(Context context, boolean isIncoming) {
        if (isIncoming) {
            LayoutInflater.from(context).inflate(R.layout.new_incoming_chat_bubble, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.new_outgoing_chat_bubble, this);
        }
        // Width MATCH_PARENT and height WRAP_CONTENT are set on the bubble itself, so it spans the
        // row and grows with its content before any parent adds it.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Binds against this view as root after inflation; binding earlier would fail on the
        // required ids.
        ButterKnife.bind(this, this);
    }

    public void setMergeWithBubbleBefore(boolean mergeWithBubbleBefore) {
        // GONE takes the padding view out of layout entirely, so a merged bubble sits directly
        // under the one before it.
        cheatPadding.setVisibility(mergeWithBubbleBefore ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the sender text in the given color if needed, hides it otherwise.
     */
    public final void setSenderInfo(boolean needed, String senderText, @ColorRes int color) {
        // The sender view is bound optionally and is null when the layout lacks it; then this call
        // does nothing.
        if (messageSender != null) {
            if (needed) {
                messageSender.setVisibility(View.VISIBLE);
                messageSender.setText(senderText);
                // From API 23 the two-argument getColor is used with a null theme; older versions
                // use the single-argument form.
                messageSender.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? messageSender.getResources().getColor(color, null)
                        : messageSender.getResources().getColor(color));
            } else {
                messageSender.setVisibility(View.GONE);
                // Also clears the text, so a hidden sender line keeps no earlier name.
                messageSender.setText("");
            }
        }
    }

    public void setTime(String time) {
        // messageDate is a required binding, so no null check is made here.
        messageDate.setText(time);
    }

    public void setStatus(@DrawableRes int statusIcon) {
        // A status of -1 leaves the current image as it is: for example, setStatus(ic_sent)
        // followed by setStatus(-1) still shows the sent icon.
        if (messageStatus != null && statusIcon != -1) {
            messageStatus.setImageResource(statusIcon);
        }
    }

    public void setText(String str) {
        messageBody.setText(str);
    }
}
