/*
 * Shows a channel's latest chat in a card. initViews places the pane layout and finds its picture,
 * title, content, caption and badge views. The public presenter field receives the channel id
 * through setChannel and pushes values back through the ChannelChatsView methods. The caller must
 * assign both presenter and the public context field before setChannel or getString is used.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.model.AvatarContent;
import com.welbetia.async.Result;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.presenter.ChannelChatsPresenter;
import com.welbetia.ui.presenter.ChannelChatsView;

/**
 * Card view for the chats of a channel in the channel lobby.
 */
public class ChannelLobbyChatsPaneView extends ShadowFrame implements ChannelChatsView {

    private ObservingImageView pictureView;
    private InlineImageTextView lastTitleView;
    private InlineImageTextView lastContentView;
    private View badgeView;
    private TextView bottomCaptionView;

    @Override
    protected final void initViews(Context context) {
        super.initViews(context);
        setViewStub(R.layout.activity_owned_channel_chats_pane);
        pictureView = (ObservingImageView) findViewById(R.id.channel_chat_picture);
        pictureView.setLimitedLengthAnimation(false);
        lastTitleView = (InlineImageTextView) findViewById(R.id.channel_chat_last_title);
        lastContentView = (InlineImageTextView) findViewById(R.id.channel_chat_last_content);
        bottomCaptionView = (TextView) findViewById(R.id.channel_bottom_caption);
        // The badge is looked up as a BadgeTextView but kept as a plain View, since only its
        // visibility is changed.
        badgeView = (BadgeTextView) findViewById(R.id.channel_chat_badge);
    }

    public ChannelChatsPresenter presenter;

    public ChannelLobbyChatsPaneView(Context context) {
        super(context);
    }

    public ChannelLobbyChatsPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelLobbyChatsPaneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setChannel(final String channelId) {
        this.presenter.setChannel(channelId);
    }

    @Override
    public void setSplat(boolean visible) {
        // GONE removes the badge from layout, unlike the text setters below, which keep their
        // space.
        badgeView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setTitle(String title) {
        // Null or empty text clears the view and makes it INVISIBLE, which keeps its space so the
        // card layout does not shift.
        if (TextUtils.isEmpty(title)) {
            lastTitleView.setText("");
            lastTitleView.setVisibility(INVISIBLE);
        } else {
            lastTitleView.setText(title);
            lastTitleView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setContent(String content) {
        if (TextUtils.isEmpty(content)) {
            lastContentView.setText("");
            lastContentView.setVisibility(INVISIBLE);
        } else {
            lastContentView.setText(content);
            lastContentView.setVisibility(VISIBLE);

        }
    }

    @Override
    public void setAvatar(Result<AvatarContent> result) {
       pictureView.setObservableImage(result);
    }

    @Override
    public void setAvatar(int resId) { pictureView.setObservableImage(resId); }

    @Override
    public void setLabel(String label) {
        // Follows the same empty-text rule as the title and the content.
        if (TextUtils.isEmpty(label)) {
            bottomCaptionView.setText("");
            bottomCaptionView.setVisibility(INVISIBLE);
        } else {
            bottomCaptionView.setText(label);
            bottomCaptionView.setVisibility(VISIBLE);
        }
    }

    public Context context;
    @Override
    public final String getString(@StringRes int resId) {
        // Uses the assigned context field, not the view's own getContext().
        return context.getString(resId);
    }
}
