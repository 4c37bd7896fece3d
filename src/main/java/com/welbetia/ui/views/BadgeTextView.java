/*
 * Draws a badge: a FrameLayout hosting one centered, bold text view, with a circle or pill shape
 * painted behind it. Colors, text, size and the fill and stroke switches come from the
 * BadgeTextView styleable, read by index in applyAttributes, and the setters change the same
 * fields and then invalidate. onMeasure stores the final width and height in fields. dispatchDraw
 * uses them to choose a circle for square bounds or a pill otherwise, and paints the shape before
 * the children so the text lands on top.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zennonix.app.R;
import com.zennonix.app.AppResources;

import id.delta.utils.main.Main;

/**
 * A badge view that can be stroked/filled with text inside
 */
public class BadgeTextView extends FrameLayout {
    private AppCompatTextView textView;
    private Paint paint;

    private int solidColor;
    private int strokeColor;
    private float strokeWidth;
    private String text;
    private int textSize = 11;

    private boolean fill = true;
    private boolean stroke = false;

    private int width;
    private int height;

    /**
     * Called from every constructor; with a null set, only the built-in defaults apply.
     */
    private void applyAttributes(AttributeSet set) {
        Resources res = getResources();
        paint = new Paint();
        strokeWidth = 0.0f;

        // The default fill color comes from Main.setBadgeColor(); strokeColor keeps its field
        // default of 0 unless the attribute sets it.
        solidColor = Main.setBadgeColor();
        int textColor = res.getColor(R.color.whiteText);

        if (set != null) {
            TypedArray ta = getContext().obtainStyledAttributes(set, AppResources.BottomNavStyleables.BadgeTextView, 0, 0);
            solidColor = ta.getColor(0, solidColor);
            strokeColor = ta.getColor(1, strokeColor);
            textColor = ta.getColor(2, textColor);
            text = ta.getString(3);
            // The text size is read as an integer and later passed to setTextSize, which treats it
            // as sp.
            textSize = ta.getInteger(7, 11);
            fill = ta.getBoolean(4, true);
            stroke = ta.getBoolean(5, false);
            // The stroke width is read only when stroke is enabled, so without it strokeWidth
            // stays 0 and every stroke branch in dispatchDraw is skipped.
            if (stroke) {
                strokeWidth = ta.getDimension(6, strokeWidth);
            }
            ta.recycle();
        }

        textView = new AppCompatTextView(getContext());
        textView.setTextColor(textColor);
        textView.setText(text);
        textView.setTextSize(textSize);
        // Remove the top/bottom padding built into fonts
        textView.setIncludeFontPadding(false);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        paint.setColor(solidColor);
        paint.setAntiAlias(true);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(textView, params);

        // The default padding applies only when no side has padding; for example, at density 3.0,
        // 2dp is 6px on each side.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0 && getPaddingTop() == 0 && getPaddingBottom() == 0) {
            // Set default padding 2dp
            int paddingHelper = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            setPadding(paddingHelper, paddingHelper, paddingHelper, paddingHelper);
        }
    }

    public BadgeTextView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public BadgeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // width and height are the values stored by onMeasure. A wider view gets a pill whose
        // corner radius is half the height, and a square or narrower one gets a circle whose
        // diameter is the height.
        if (width > height) {
            RectF rectF = new RectF(0.0f, 0.0f, width, height);
            // Outline only: with fill off and a positive stroke width, the shape is stroked
            // instead of filled.
            if (!fill && stroke && strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                paint.setStrokeWidth(strokeWidth);
                canvas.drawRoundRect(rectF, height / 2.0f, height / 2.0f, paint);
            } else {
                // Otherwise the stroke color fills the whole shape first and the solid color is
                // drawn inset over it, leaving a ring. For example, height 20 and strokeWidth 2
                // give an outer radius of 10 and an inner rect inset by 2 with radius 8.
                if (stroke && strokeWidth > 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(strokeColor);
                    canvas.drawRoundRect(rectF, height / 2.0f, height / 2.0f, paint);
                }

                if (fill) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(solidColor);
                    rectF.inset(strokeWidth, strokeWidth);
                    canvas.drawRoundRect(rectF, height / 2.0f - strokeWidth, height / 2.0f - strokeWidth, paint);
                }
            }
        } else {
            if (!fill && stroke && strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                paint.setStrokeWidth(strokeWidth);
                // The radius is shortened by half the stroke width so the stroke, which straddles
                // the path, stays inside the bounds.
                canvas.drawCircle(height / 2.0f, height / 2.0f, height / 2.0f - paint.getStrokeWidth() / 2.0f, paint);
            } else {
                if (stroke && strokeWidth > 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(strokeColor);
                    canvas.drawCircle(height / 2.0f, height / 2.0f, height / 2.0f, paint);
                }
                if (fill) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(solidColor);
                    canvas.drawCircle(height / 2.0f, height / 2.0f, height / 2.0f - strokeWidth, paint);
                }
            }
        }
        // The children are drawn after the shape so the text appears on top of it.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The first pass measures the content naturally; the second pass below forces exact sizes.
        height = getMeasuredHeight();
        width = getMeasuredWidth();

        // A single character in a box taller than it is wide is made square, height x height,
        // which dispatchDraw renders as a circle.
        if (width < height && textView.getText().length() < 2) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            // Otherwise a third of the height is added to the width. For example, a natural 30 x
            // 18 becomes 36 x 18, and "12" at 14 x 18 becomes 20 x 18, which is wide enough for a
            // pill.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width + (height / 3), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            width = getMeasuredWidth();
        }
    }

    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
            textView.invalidate();
        }
    }

    /**
     * The text view reports its size in pixels; the field value is returned only when there is no
     * text view.
     */
    public float getTextSize() {
        if (textView != null) {
            return textView.getTextSize();
        }
        return textSize;
    }

    /**
     * Takes a color resource id and resolves it; the paint picks up the new color at the next
     * draw.
     */
    public void setSolidColor(@ColorRes int id) {
        solidColor = getResources().getColor(id);
        invalidate();
    }

    public void setStrokeColor(@ColorRes int id) {
        strokeColor = getResources().getColor(id);
        invalidate();
    }

    /**
     * The width is in pixels, and the stroke is drawn only while stroke is enabled and the width
     * is positive.
     */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    public void setFill(boolean needFill) {
        fill = needFill;
        invalidate();
    }

    public void setStroke(boolean needStroke) {
        stroke = needStroke;
        invalidate();
    }
}
