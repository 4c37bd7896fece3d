/*
 * Assigns the six view fields of a BBMTextWithContextView from id lookups under a root view,
 * including a four-button list, and nulls them all on unbind. The bubble layout and the block
 * marker are fetched as plain View with no type check; the other lookups are checked against their
 * declared types.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.RoundEdgeAvatarView;

public class BBMTextWithContextView_ViewBinding<T extends BBMTextWithContextView> implements Unbinder {
    protected T target;

    public BBMTextWithContextView_ViewBinding(T target, View view) {
        this.target = target;
        target.chatBubbleMainLayout = Utils.findRequiredView(view, R.id.chat_bubble_main_layout, "field 'chatBubbleMainLayout'");
        target.messageBlockMarker = Utils.findRequiredView(view, R.id.message_block_marker, "field 'messageBlockMarker'");
        target.messageContextPhoto = Utils.findRequiredViewAsType(view, R.id.message_context_photo, "field 'messageContextPhoto'", RoundEdgeAvatarView.class);
        target.messageContextLabel = Utils.findRequiredViewAsType(view, R.id.message_context_label, "field 'messageContextLabel'", LinkifyTextView.class);
        target.userName = Utils.findRequiredViewAsType(view, R.id.username, "field 'userName'", LinkifyTextView.class);
        // All four buttons are looked up before the list is built, so a missing button throws
        // before actionButtons is assigned and the field stays unset. Each error names the shared
        // field actionButtons rather than the single id that failed.
        target.actionButtons = Utils.listOf(new Button[]{Utils.findRequiredViewAsType(view, R.id.id_action_btn1, "field 'actionButtons'", Button.class), Utils.findRequiredViewAsType(view, R.id.id_action_btn2, "field 'actionButtons'", Button.class), Utils.findRequiredViewAsType(view, R.id.id_action_btn3, "field 'actionButtons'", Button.class), Utils.findRequiredViewAsType(view, R.id.id_action_btn4, "field 'actionButtons'", Button.class)});
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.chatBubbleMainLayout = null;
        target.messageBlockMarker = null;
        target.messageContextPhoto = null;
        target.messageContextLabel = null;
        target.userName = null;
        // Only the list reference is dropped; the Button objects inside it are not touched.
        target.actionButtons = null;
        this.target = null;
    }
}
