package com.welbetia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * The avatar of a chat: a contact's avatar, or a group's or channel's picture. It can be cut to
 * a circle.
 */
public class MultiAvatarView extends AvatarView {

    private final Path circle = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean circular;

    public MultiAvatarView(Context context) {
        this(context, null);
    }

    public MultiAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.TRANSPARENT);
    }

    /** A ring of the colour round the avatar; a fully transparent colour draws none. */
    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setCircular(boolean isCircular) {
        circular = isCircular;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!circular) {
            super.dispatchDraw(canvas);
            if (Color.alpha(borderPaint.getColor()) != 0) {
                final float inset = borderPaint.getStrokeWidth() / 2;
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
            }
            return;
        }
        final int save = canvas.save();
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
        if (Color.alpha(borderPaint.getColor()) != 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    Math.min(getWidth(), getHeight()) / 2f - borderPaint.getStrokeWidth() / 2, borderPaint);
        }
    }

    /**
     * The avatar of a chat of several people: the first participant's avatar (the default avatar
     * when there is none).
     */
    public void setContent(java.util.List<com.welbetia.model.Contact2> participants) {
        if (participants == null || participants.isEmpty()) {
            setContent(com.zennonix.app.R.drawable.default_avatar);
            return;
        }
        setContent(participants.get(0));
    }

    /**
     * The channel's picture, loaded by the loader from the channel's avatar address; the default
     * avatar while it loads or when the channel has none.
     */
    public void setChannel(com.welbetia.model.Channel channel, com.welbetia.util.image.AvatarLoader loader) {
        setContent(com.zennonix.app.R.drawable.default_avatar);
        if (channel != null && loader != null && channel.avatarUrl != null && !channel.avatarUrl.isEmpty()) {
            loader.loadAvatar(channel.avatarUrl, getImageView());
        }
    }

    /**
     * A group's picture, loaded by the loader from the group's picture file; the default avatar
     * while it loads or when the group has none.
     */
    public void loadAvatar(com.welbetia.calendar.Group group, com.welbetia.util.image.AvatarLoader loader) {
        setContent(com.zennonix.app.R.drawable.default_avatar);
        if (group != null && loader != null && group.avatarPath != null && !group.avatarPath.isEmpty()) {
            loader.loadAvatar(group.avatarPath, getImageView());
        }
    }

    /**
     * A group's picture (its local picture file); the default avatar while the group has none.
     * Group chats and topics show the same picture.
     */
    public void setGroup(com.welbetia.calendar.Group group, boolean isGroupChat) {
        if (group == null || group.avatarPath == null || group.avatarPath.isEmpty()) {
            setContent(com.zennonix.app.R.drawable.default_avatar);
            return;
        }
        setContent(android.graphics.BitmapFactory.decodeFile(group.avatarPath));
    }
}
