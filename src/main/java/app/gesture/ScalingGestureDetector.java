/*
 * Adds pinch scaling on top of multi-pointer dragging. Each event goes to a ScaleGestureDetector
 * first, whose listener forwards every usable scale factor with its focus point to the
 * GestureListener, and then to the drag and fling handling.
 */
package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class ScalingGestureDetector extends MultiPointerGestureDetector {
    protected final ScaleGestureDetector scaleDetector;

    public ScalingGestureDetector(Context context) {
        super(context);

        final ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();

                // Returning false for a NaN or infinite factor marks the event unhandled, so the
                // detector keeps accumulating movement instead of starting a new span from it.
                if (Float.isNaN(scaleFactor)
                        || Float.isInfinite(scaleFactor))
                    return false;

                listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets every detected pinch go on to onScale.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // NO-OP
            }
        };
        scaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    @Override
    public final boolean isInProgress() {
        return scaleDetector.isInProgress();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees every event first; the drag logic still runs during a pinch.
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

}
