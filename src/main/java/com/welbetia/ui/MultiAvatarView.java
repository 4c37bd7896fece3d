package com.welbetia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * The avatar of a chat: a contact's avatar, or a group's or channel's picture. It can be cut to
 * a circle.
 */
public class MultiAvatarView extends AvatarView {

    private final Path circle = new Path();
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
    }

    public void setCircular(boolean isCircular) {
        circular = isCircular;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!circular) {
            super.dispatchDraw(canvas);
            return;
        }
        final int save = canvas.save();
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
