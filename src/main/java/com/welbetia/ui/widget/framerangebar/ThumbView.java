package com.welbetia.ui.widget.framerangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * One draggable handle of the frame range bar. Its position is the x of the range edge it marks:
 * the inner (right) edge of the start thumb, the inner (left) edge of the end thumb.
 */
final class ThumbView extends View {
    private final boolean isStart;
    private final int thumbHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ThumbView(Context context, boolean isStart, int thumbHeight, int color) {
        super(context);
        this.isStart = isStart;
        this.thumbHeight = thumbHeight;
        this.paint.setColor(color);
    }

    /** Distance from the view's x to the range edge it marks. */
    float getOffset() {
        return isStart ? (float) (getWidth() - getPaddingRight()) : (float) getPaddingLeft();
    }

    float getPosition() {
        return getX() + getOffset();
    }

    void setPosition(float position) {
        setX(position - getOffset());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = (getHeight() - thumbHeight) / 2f;
        canvas.drawRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + thumbHeight, paint);
    }
}
