/*
 * Binds the single image field of a BbmChannelPictureView to the ObservingImageView with id
 * message_channel_picture under source, and nulls it on unbind.
 */
package com.welbetia.messages.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.ObservingImageView;

public class BbmChannelPictureView_ViewBinding<T extends BbmChannelPictureView> implements Unbinder {
    protected T target;

    public BbmChannelPictureView_ViewBinding(T target, View source) {
        this.target = target;
        target.imageView = Utils.findRequiredViewAsType(source, R.id.message_channel_picture, "field 'imageView'", ObservingImageView.class);
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        T target = this.target;
        if (target == null) {
            // A second unbind lands here because the first one cleared target.
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.imageView = null;
        this.target = null;
    }
}
