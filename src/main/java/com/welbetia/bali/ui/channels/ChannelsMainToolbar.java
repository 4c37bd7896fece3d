package com.welbetia.bali.ui.channels;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.model.Channel;
import com.welbetia.util.TriState;
import com.welbetia.util.image.AvatarLoader;

/**
 * The toolbar of the channel screens: the channel's avatar, name and description, kept up to date
 * from the store while the screen runs (observer). A tap on it opens the channel's details unless
 * a screen sets another listener.
 */
public final class ChannelsMainToolbar extends Toolbar {
    public Activity activity;
    public String channelUri;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    public View.OnClickListener clickListener;
    /**
     * A load the screen started for the toolbar and may cancel; null when there is none.
     */
    public BackgroundTask pendingTask;
    private AvatarLoader avatarLoader;

    public ChannelsMainToolbar(Context context) {
        super(context);
    }

    public ChannelsMainToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelsMainToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.channels_toolbar_title);
        subtitleView = (TextView) findViewById(R.id.channels_toolbar_subtitle);
        iconView = (ImageView) findViewById(R.id.channels_toolbar_icon);
    }

    /**
     * Shows the channel with this uri; the screen activates observer while it runs.
     */
    public void bind(Activity activity, String channelUri) {
        this.activity = activity;
        this.channelUri = channelUri;
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ChannelsMainToolbar.this.activity != null && !TextUtils.isEmpty(ChannelsMainToolbar.this.channelUri)) {
                        com.welbetia.util.ChannelUtils.openChannelSettings(ChannelsMainToolbar.this.activity,
                                ChannelsMainToolbar.this.channelUri);
                    }
                }
            };
        }
        setOnClickListener(clickListener);
    }

    /**
     * Replaces what a tap on the toolbar does; null makes it do nothing.
     */
    public void setHeaderClickListener(View.OnClickListener listener) {
        clickListener = listener;
        setOnClickListener(listener);
        setClickable(listener != null);
    }

    /**
     * Shows the channel's name, description and avatar as the store has them.
     */
    public final BackgroundTask observer = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            if (TextUtils.isEmpty(channelUri)) {
                return;
            }
            Channel channel = Alaska.getMainModel().getChannel(channelUri);
            if (channel.exists != TriState.YES) {
                return;
            }
            if (titleView != null) {
                titleView.setText(channel.name);
            } else {
                setTitle(channel.name);
            }
            if (subtitleView != null) {
                subtitleView.setText(channel.description);
                subtitleView.setVisibility(TextUtils.isEmpty(channel.description) ? View.GONE : View.VISIBLE);
            } else {
                setSubtitle(channel.description);
            }
            if (iconView != null) {
                if (TextUtils.isEmpty(channel.avatarUrl)) {
                    iconView.setImageResource(R.drawable.default_channel);
                } else {
                    if (avatarLoader == null) {
                        avatarLoader = new AvatarLoader(getContext(), getResources().getDimensionPixelSize(R.dimen.channels_toolbar_icon_size));
                    }
                    avatarLoader.loadAvatar(channel.avatarUrl, iconView);
                }
            }
        }
    };
}
