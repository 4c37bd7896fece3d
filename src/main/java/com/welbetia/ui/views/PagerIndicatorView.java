/*
 * Setting the count or the current page stores it and asks for a redraw. onDraw sizes the dots
 * from the view's height and centres the row across its width.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page; the current page's dot is drawn filled, the others faded.
 */
public class PagerIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int current;

    public PagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        // The dot diameter is half the height. The step of four radii leaves a gap equal to one
        // diameter.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        // Height 40, width 200, count 3: radius 10, step 40, x = (200 - 80) / 2 = 60, so the
        // centres fall at 60, 100 and 140.
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            // A current value outside 0..count-1 leaves every dot faded.
            paint.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
