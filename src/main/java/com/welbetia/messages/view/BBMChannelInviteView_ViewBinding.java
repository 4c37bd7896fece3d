/*
 * Assigns all twelve view fields of a BBMChannelInviteView from a source view in its constructor,
 * and sets them back to null in unbind. It holds the target only between those two calls, which
 * marks whether bindings are still active. Each lookup carries a field description for the
 * library's error when a required view is missing. Typed lookups cast the found view to the
 * field's declared class.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.ObservingImageView;

public class BBMChannelInviteView_ViewBinding<T extends BBMChannelInviteView> implements Unbinder {
    /**
     * Non-null from construction until unbind clears it.
     */
    protected T target;

    public BBMChannelInviteView_ViewBinding(T target, View source) {
        this.target = target;

        target.channelAvatar = Utils.findRequiredViewAsType(source, R.id.channel_avatar, "field 'channelAvatar'", ObservingImageView.class);
        target.channelName = Utils.findRequiredViewAsType(source, R.id.channel_name, "field 'channelName'", TextView.class);
        target.messageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field 'messageBody'", TextView.class);
        target.inviteStatus = Utils.findRequiredViewAsType(source, R.id.invite_status, "field 'inviteStatus'", TextView.class);
        target.messageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'messageDate'", TextView.class);
        target.messageStatus = Utils.findRequiredViewAsType(source, R.id.message_status, "field 'messageStatus'", ImageView.class);
        // The divider field is a plain View, so the untyped lookup is used and no cast is needed.
        target.dividerView = Utils.findRequiredView(source, R.id.channel_invite_divider, "field 'dividerView'");
        target.inviteJoin = Utils.findRequiredViewAsType(source, R.id.invite_join, "field 'inviteJoin'", TextView.class);
        target.invitePreview = Utils.findRequiredViewAsType(source, R.id.invite_preview, "field 'invitePreview'", TextView.class);
        target.buttonContainer = Utils.findRequiredViewAsType(source, R.id.button_container, "field 'buttonContainer'", ViewGroup.class);
        target.channelBody = Utils.findRequiredViewAsType(source, R.id.channel_body, "field 'channelBody'", ViewGroup.class);
        target.channelDescription = Utils.findRequiredViewAsType(source, R.id.channel_description, "field 'channelDescription'", TextView.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // Calling unbind twice fails here, because the first call left target null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Clearing every field releases the target's hold on its child views.
        target.channelAvatar = null;
        target.channelName = null;
        target.messageBody = null;
        target.inviteStatus = null;
        target.messageDate = null;
        target.messageStatus = null;
        target.dividerView = null;
        target.inviteJoin = null;
        target.invitePreview = null;
        target.buttonContainer = null;
        target.channelBody = null;
        target.channelDescription = null;

        // Cleared last so that the check above detects a repeated unbind.
        this.target = null;
    }
}
