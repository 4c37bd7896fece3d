/*
 * Fills the bound fields of a ChatBubble by id lookup under the given root view, and nulls them
 * all in unbind. Lookups differ by field: required ones throw when the id is missing, optional
 * ones return null, and two fields use a plain findViewById. This split lets one binding serve
 * both the incoming and the outgoing layout, where some views exist in only one.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.LinkifyTextView;

public class ChatBubble_ViewBinding<T extends ChatBubble> implements Unbinder {
    protected T target;

    public ChatBubble_ViewBinding(T target, View view) {
        this.target = target;

        // Required lookup: a layout without this id throws here, before the remaining fields are
        // set.
        target.cheatPadding = Utils.findRequiredView(view, R.id.cheat_padding, "field 'cheatPadding'");
        // A plain lookup with no type check; the field is null when the layout lacks the id.
        target.failedIcon = view.findViewById(R.id.chat_failed_icon);
        // Optional lookup returns null for a missing id but still throws if the view found has the
        // wrong type; ChatBubble.setSenderInfo relies on that null.
        target.messageSender = Utils.findOptionalViewAsType(view, R.id.message_sender, "field 'messageSender'", InlineImageTextView.class);
        target.messageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messageDate'", TextView.class);
        // Optional as well, which is why ChatBubble.setStatus checks messageStatus for null.
        target.messageStatus = Utils.findOptionalViewAsType(view, R.id.message_status, "field 'messageStatus'", ImageView.class);
        target.messageBody = Utils.findRequiredViewAsType(view, R.id.message_body, "field 'messageBody'", LinkifyTextView.class);
        target.contentContainer = Utils.findRequiredViewAsType(view, R.id.bubble_content, "field 'contentContainer'", ViewGroup.class);
        target.container = Utils.findRequiredView(view, R.id.container, "field 'container'");
        target.dateTimeStatusContainer = Utils.findRequiredViewAsType(view, R.id.message_date_status_container, "field 'dateTimeStatusContainer'", BBMMessageAndDateLayout.class);
        target.mMessagePhoto = Utils.findOptionalViewAsType(view, R.id.message_photo, "field 'mMessagePhoto'", AvatarView.class);
        // Like failedIcon, this is null when absent and is not type-checked.
        target.mMessagePhotoContainer = view.findViewById(R.id.message_photo_container);
        target.contentContainerParent = Utils.findRequiredViewAsType(view, R.id.content_specific_container, "field 'contentContainerParent'", LinearLayout.class);
        target.broadcastIcon = Utils.findRequiredViewAsType(view, R.id.broadcast_icon, "field 'broadcastIcon'", ImageView.class);
    }

    @Override public final void unbind() {
        T target = this.target;
        // The target becomes null at the end of unbind, so a repeated unbind throws instead of
        // silently clearing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.cheatPadding = null;
        target.failedIcon = null;
        target.messageSender = null;
        target.messageDate = null;
        target.messageStatus = null;
        target.messageBody = null;
        target.contentContainer = null;
        target.container = null;
        target.dateTimeStatusContainer = null;
        target.mMessagePhoto = null;
        target.mMessagePhotoContainer = null;
        target.contentContainerParent = null;
        target.broadcastIcon = null;

        this.target = null;
    }
}
