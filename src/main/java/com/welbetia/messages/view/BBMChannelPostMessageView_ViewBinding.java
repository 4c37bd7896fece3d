/*
 * Sets the four view fields of a BBMChannelPostMessageView from ids under a source view, casting
 * each to its declared type, and nulls them on unbind. A null target afterwards marks the binding
 * as spent.
 */
package com.welbetia.messages.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.ObservingImageView;

public class BBMChannelPostMessageView_ViewBinding<T extends BBMChannelPostMessageView> implements Unbinder {
    protected T target;

    public BBMChannelPostMessageView_ViewBinding(T target, View source) {
        this.target = target;

        target.channelPostImage = Utils.findRequiredViewAsType(source, R.id.channel_post_image, "field 'channelPostImage'", ObservingImageView.class);
        target.channelPostChannelName = Utils.findRequiredViewAsType(source, R.id.channel_post_channel_name, "field 'channelPostChannelName'", InlineImageTextView.class);
        target.channelPostTitle = Utils.findRequiredViewAsType(source, R.id.channel_post_title, "field 'channelPostTitle'", InlineImageTextView.class);
        target.channelPostBody = Utils.findRequiredViewAsType(source, R.id.channel_post_body, "field 'channelPostBody'", LinkifyTextView.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // A repeated unbind throws here rather than clearing an already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.channelPostImage = null;
        target.channelPostChannelName = null;
        target.channelPostTitle = null;
        target.channelPostBody = null;

        // Cleared after the fields so that the null check above catches any later call.
        this.target = null;
    }
}
