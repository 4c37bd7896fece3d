/*
 * Draws a frame around the selected range and dims the area outside it, and lets the user drag the
 * two ThumbViews that bound the range. Each thumb's pixel position comes from
 * ThumbView.getPosition. onDraw paints through two offscreen bitmaps that onSizeChanged creates.
 * Touch handling picks a thumb on ACTION_DOWN, moves it with clamping on MOVE and UP, and reports
 * the new fraction to the ThumbListener. valueFor and positionFor convert between pixels and
 * fractions in opposite directions.
 */
package com.welbetia.ui.widget.framerangebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class RangeThumbsLayout extends FrameLayout {
    private Paint clearPaint;
    ThumbView endThumb;
    /**
     * The thumb grabbed by the last accepted ACTION_DOWN, or null when no drag is active.
     */
    private ThumbView pressedThumb;
    ThumbView startThumb;
    private final int sidePadding;
    private int thumbHeight = 30;
    private int thumbWidth = (this.thumbHeight * 2);
    private int barThickness = 5;
    private Bitmap dimBitmap;
    private Canvas dimCanvas;
    private int startColor;
    private int endColor;
    private Paint startPaint;
    private Paint endPaint;
    private Bitmap selectionBitmap;
    private Canvas selectionCanvas;
    ThumbListener listener;

    /**
     * Forces an exact height and keeps the last measured width.
     */
    private static void sizeThumb(int thumbHeight, ThumbView thumb) {
        ViewGroup.LayoutParams lp = thumb.getLayoutParams();
        lp.height = thumbHeight;
        thumb.measure(View.MeasureSpec.makeMeasureSpec(thumb.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(thumbHeight, View.MeasureSpec.EXACTLY));
    }

    public RangeThumbsLayout(Context context, int thumbWidth, int thumbHeight, int borderThickness, int activeColor, int inactiveColor, int sidePadding) {
        super(context);
        // CLEAR mode punches transparent holes into the offscreen bitmaps.
        Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint = clearPaint;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.barThickness = borderThickness;
        this.startColor = activeColor;
        this.endColor = inactiveColor;
        this.startPaint = createPaint(activeColor);
        this.endPaint = createPaint(inactiveColor);
        this.sidePadding = sidePadding;
        setWillNotDraw(false);
        // Each thumb is thumbWidth plus side padding on both sides, e.g. 30 + 2 × 4 = 38 px, with
        // the padding applied inside the thumb.
        int thumbWidthPadded = this.thumbWidth + (this.sidePadding * 2);
        this.startThumb = new ThumbView(getContext(), true, this.thumbHeight, this.startColor);
        this.startThumb.setLayoutParams(new ViewGroup.LayoutParams(thumbWidthPadded, ViewGroup.LayoutParams.MATCH_PARENT));
        this.startThumb.setPadding(this.sidePadding, 0, this.sidePadding, 0);
        // The end thumb also gets the active color, so both thumbs share the selection frame's
        // color.
        this.endThumb = new ThumbView(getContext(), false, this.thumbHeight, this.startColor);
        this.endThumb.setLayoutParams(new ViewGroup.LayoutParams(thumbWidthPadded, ViewGroup.LayoutParams.MATCH_PARENT));
        this.endThumb.setPadding(this.sidePadding, 0, this.sidePadding, 0);
        addView(this.startThumb);
        addView(this.endThumb);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both offscreen bitmaps match the view size (at least 1 px each way) and are recreated on
        // every resize. onDraw relies on them existing.
        this.selectionBitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        this.selectionCanvas = new Canvas(this.selectionBitmap);
        this.dimBitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        this.dimCanvas = new Canvas(this.dimBitmap);
        // The end thumb starts flush with the right edge; for example, width 400 and a 30 px thumb
        // put it at x 370.
        this.endThumb.setX((float) (w - this.endThumb.getMeasuredWidth()));
        // On API 19 and lower the thumbs are sized to the view height explicitly
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // The available height is the view height minus the top and bottom padding.
            int thumbHeight = (h - getPaddingTop()) - getPaddingBottom();
            sizeThumb(thumbHeight, this.startThumb);
            sizeThumb(thumbHeight, this.endThumb);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Frame around the selected range
        float startX = this.startThumb.getPosition();
        float stopX = this.endThumb.getPosition();
        this.selectionBitmap.eraseColor(Color.TRANSPARENT);
        // The selection bitmap is drawn starting at startX and only its first stopX - startX
        // columns are painted. A filled rectangle minus an inner one inset by barThickness leaves
        // two horizontal strips: height 100, no padding and thickness 5 keep rows 0 to 5 and 95 to
        // 100. The cleared rectangle spans that full width, so no vertical edges remain.
        this.selectionCanvas.drawRect(0.0f, (float) getPaddingTop(), stopX - startX, (float) getHeight(), this.startPaint);
        this.selectionCanvas.drawRect(0.0f, ((float) getPaddingTop()) + ((float) this.barThickness), stopX - startX, ((float) getHeight()) - ((float) this.barThickness), this.clearPaint);
        if (this.selectionBitmap != null) {
            canvas.drawBitmap(this.selectionBitmap, startX, 0.0f, null);
        }
        // Overlay outside the selected range
        float clipLeft = this.startThumb.getPosition();
        float clipRight = this.endThumb.getPosition();
        this.dimBitmap.eraseColor(Color.TRANSPARENT);
        // The whole width is tinted with the inactive color and the span between the two thumb
        // positions is cleared, so only the area outside the selection looks dimmed.
        this.dimCanvas.drawRect(0.0f, (float) getPaddingTop(), (float) getWidth(), (float) getHeight(), this.endPaint);
        this.dimCanvas.drawRect(clipLeft, 0.0f, clipRight, (float) getHeight(), this.clearPaint);
        canvas.drawBitmap(this.dimBitmap, 0.0f, 0.0f, null);
    }

    private static Paint createPaint(int color) {
        Paint dstInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dstInPaint.setColor(color);
        return dstInPaint;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // A down above the thumbs or outside both of them is not consumed, so no drag starts.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                // Touches above the top of the start thumb are ignored. The start thumb is tested
                // first, so where the two thumbs overlap the start thumb wins.
                if (!(event.getY() < this.startThumb.getY())) {
                    if (x >= this.startThumb.getX() && x <= ((float) this.startThumb.getWidth()) + this.startThumb.getX()) {
                        this.startThumb.setPressed(true);
                        this.pressedThumb = this.startThumb;
                        return true;
                    } else if (x >= this.endThumb.getX() && x <= ((float) this.endThumb.getWidth()) + this.endThumb.getX()) {
                        this.endThumb.setPressed(true);
                        this.pressedThumb = this.endThumb;
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                // Lifting the finger applies one last move at the release x before the thumb is
                // let go; an UP with no active drag returns false.
                moveSelected(event.getX());
                if (this.pressedThumb == null) {
                    return false;
                }
                this.pressedThumb.setPressed(false);
                this.pressedThumb = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                return moveSelected(event.getX());
            case MotionEvent.ACTION_CANCEL:
                // A cancel lets go of the thumb without a final move, leaving it where the last
                // MOVE put it.
                if (this.pressedThumb != null) {
                    this.pressedThumb.setPressed(false);
                    this.pressedThumb = null;
                }
                return true;
            default:
                return false;
        }
    }

    private boolean moveSelected(float x) {
        if (this.pressedThumb != null) {
            if (this.pressedThumb == this.startThumb) {
                // The new position is the touch x plus the thumb's offset. The start thumb may
                // move from its own offset up to the end thumb's position, so the two can meet but
                // not cross.
                setThumbClamped(this.pressedThumb.getOffset() + x, this.endThumb.getPosition(), this.pressedThumb.getOffset() + 0);
                if (this.listener != null) {
                    this.listener.onStartMoved(valueFor(this.pressedThumb.getPosition()));
                }
            } else if (this.pressedThumb == this.endThumb) {
                // The end thumb's upper bound, width minus thumb width plus offset, equals
                // getTrackSpan, so its value tops out at 1; its lower bound is the start thumb's
                // position.
                setThumbClamped(this.pressedThumb.getOffset() + x, (((float) getWidth()) - ((float) this.pressedThumb.getWidth())) + this.pressedThumb.getOffset(), this.startThumb.getPosition());
                if (this.listener != null) {
                    this.listener.onEndMoved(valueFor(this.pressedThumb.getPosition()));
                }
            }
            invalidate();
            return true;
        }
        return false;
    }

    private void setThumbClamped(float xValue, float upperBound, float lowerBound) {
        // The lower bound is tested first, so if lowerBound exceeds upperBound the thumb snaps to
        // lowerBound.
        if (xValue < lowerBound) {
            this.pressedThumb.setPosition(lowerBound);
        } else if (xValue > upperBound) {
            this.pressedThumb.setPosition(upperBound);
        } else {
            this.pressedThumb.setPosition(xValue);
        }
    }

    private float valueFor(float px) {
        float offsetX = this.startThumb.getOffset();
        // Maps a pixel position to a fraction of the track. With width 400, end thumb width 30 and
        // both offsets 15, the span is 385, so 15 maps to 0, 385 to 1 and 200 to 0.5.
        return (px - offsetX) / (getTrackSpan() - offsetX);
    }

    private float getTrackSpan() {
        return ((float) getWidth()) - (((float) this.endThumb.getWidth()) - this.endThumb.getOffset());
    }

    public final float positionFor(float value) {
        float offsetX = this.startThumb.getOffset();
        // This is the inverse of valueFor; with the same numbers, 0.5 gives 15 + 370 × 0.5 = 200.
        return offsetX + ((getTrackSpan() - offsetX) * value);
    }

    /**
     * Receives the dragged thumb's fraction after every move step, through one callback for each
     * thumb.
     */
    interface ThumbListener {
        void onStartMoved(float value);

        void onEndMoved(float value);
    }
}
