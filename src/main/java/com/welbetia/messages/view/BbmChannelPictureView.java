/*
 * Wraps a single ObservingImageView for a channel picture. The constructor inflates
 * new_chat_bubble_channel_picture into this FrameLayout and binds the image through ButterKnife,
 * and getImageView returns it.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.ObservingImageView;

public class BbmChannelPictureView extends FrameLayout {

    @BindView(R.id.message_channel_picture)
    ObservingImageView imageView;

    public BbmChannelPictureView(Context context) {
        this(context, (byte) 0);
    }

    private BbmChannelPictureView(Context context, byte b) {
        this(context, (char) 0);
    }

    private BbmChannelPictureView(Context context, char c) {
        super(context, null, 0);
        // Uses the constructor's context directly. It is the same object passed to super, so this
        // matches the getContext() call used in the other cells.
        LayoutInflater.from(context).inflate(R.layout.new_chat_bubble_channel_picture, this);
        ButterKnife.bind(this);
    }

    public ObservingImageView getImageView() {
        return this.imageView;
    }
}
