/*
 * An image view with pinch zoom and pan. It keeps one user matrix of scale and translation and,
 * each time the matrix is applied, puts it on top of a fit-center mapping of the drawable. Scale
 * gestures multiply the zoom within 1 to MAX_ZOOM, and single-finger moves translate the matrix
 * while the image is zoomed. A new drawable, a missing drawable or a zoom back at 1 resets the
 * matrix and returns the view to plain FIT_CENTER.
 */
package com.welbetia.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An observing image view the user can zoom with two fingers (between the fitted size and four
 * times it) and pan while zoomed. A new image starts fitted to the view again.
 */
public class TouchImageView extends ObservingImageView {

    static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * 1 means fitted to the view; onScale keeps the value between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamping first and then dividing by the old zoom gives the factor actually
                // applied. At zoom 3.5 a gesture factor of 1.5 would give 5.25; it is clamped to
                // 4, so the matrix is scaled by 4/3.5, about 1.14, and stays in step with zoom.
                final float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                final float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public float getZoom() {
        return zoom;
    }

    /** The ImageView constructor may set an image from XML before this view's fields exist. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (matrix != null) {
            resetZoom();
        }
    }

    private void resetZoom() {
        zoom = 1f;
        matrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** The image fitted to the view, then the user's zoom and pan on top. */
    private void applyMatrix() {
        final Drawable drawable = getDrawable();
        if (zoom <= 1f || drawable == null) {
            resetZoom();
            return;
        }
        final Matrix image = new Matrix();
        // Mapping the drawable's own bounds onto the view, centered, reproduces FIT_CENTER, so
        // switching to MATRIX does not make the picture jump. The user matrix is then applied
        // after it, in view coordinates.
        image.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        image.postConcat(matrix);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(image);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When one of two fingers lifts, the pan anchor moves to the finger that stays, so the
            // next move does not jump. If index 0 lifts, index 1 remains; otherwise index 0 does.
            final int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        }
        // Panning happens only while zoomed with a single finger, and those events are consumed
        // here.
        if (zoom > 1f && event.getPointerCount() == 1) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                default:
                    break;
            }
            return true;
        }
        // Returning true for ACTION_DOWN keeps the gesture's later events coming to this view, so
        // a pinch can begin even when the superclass declines the touch.
        return super.onTouchEvent(event) || scaleDetector.isInProgress()
                || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /** Drops the image and stops watching it; the zoom starts over. */
    public void release() {
        cleanup();
        // The zoom is reset after the cleanup, so a reused view starts with its next image fitted.
        resetZoom();
    }
}
