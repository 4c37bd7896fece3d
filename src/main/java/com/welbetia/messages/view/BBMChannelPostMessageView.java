/*
 * Inflates the channel post chat bubble layout into itself and binds four views: an image, the
 * channel name, the title and the body. Each is exposed through a getter, and callers set all
 * content.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.ObservingImageView;

public class BBMChannelPostMessageView extends FrameLayout {

    @BindView(R.id.channel_post_image) ObservingImageView channelPostImage;
    @BindView(R.id.channel_post_channel_name) InlineImageTextView channelPostChannelName;
    @BindView(R.id.channel_post_title) InlineImageTextView channelPostTitle;
    @BindView(R.id.channel_post_body) LinkifyTextView channelPostBody;

    public BBMChannelPostMessageView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.new_chat_bubble_channel_post, this);
        // Runs after inflation so that each required id is already present under this view.
        ButterKnife.bind(this);
    }

    public ObservingImageView getChannelPostImage(){
        return channelPostImage;
    }

    public InlineImageTextView getChannelPostChannelName(){
        return channelPostChannelName;
    }

    public InlineImageTextView getChannelPostTitle(){
        return channelPostTitle;
    }

    public LinkifyTextView getChannelPostBody(){
        return channelPostBody;
    }

}
