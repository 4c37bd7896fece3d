/*
 * Turns raw single-pointer touch events into drag and fling callbacks on a GestureListener. A down
 * event resets the drag state and starts a VelocityTracker. Move events report drags only once the
 * pointer has travelled past the touch slop. Up feeds the last point to the tracker and may report
 * a fling, and both up and cancel release the tracker. setListener must be called before any move
 * passes the slop, since onDrag and onFling are called without a null check.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import app.widget.image.zoom.log.DebugLog;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;

public class CupcakeGestureDetector implements GestureDetector {

    protected GestureListener listener;
    /**
     * Origin of the next drag delta; the multi-pointer subclass also rewrites it when the active
     * finger changes.
     */
    float lastX;
    float lastY;
    final float touchSlop;
    final float minFlingVelocity;
    private boolean isDragging;
    private VelocityTracker velocityTracker;

    public CupcakeGestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Both thresholds come from ViewConfiguration and are already scaled to the screen
        // density.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Hook that lets subclasses choose which pointer's coordinates are read; here the first
     * pointer is used.
     */
    float getEventX(MotionEvent event) {
        return event.getX();
    }

    float getEventY(MotionEvent event) {
        return event.getY();
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public final boolean isDragging() {
        return isDragging;
    }

    @Override
    public final void setListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                } else {
                    DebugLog.getInstance().warn(CupcakeGestureDetector.class.getSimpleName(), "Velocity tracker is null");
                }

                lastX = getEventX(ev);
                lastY = getEventY(ev);
                isDragging = false;
                break;
            case ACTION_MOVE:
                final float x = getEventX(ev);
                final float y = getEventY(ev);
                final float dx = x - lastX;
                final float dy = y - lastY;

                // Until the slop is passed, lastX and lastY stay at the down point, so distance is
                // measured from there: dx 3 and dy 4 give 5, which stays below a slop of 8 and
                // reports nothing.
                if (!isDragging) {
                    // Use Pythagoras to see if drag length is larger than touch slop
                    isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                // Each move reports the delta since the previous move and only then moves the
                // origin, so the deltas add up to the total travel.
                if (isDragging) {
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            // A cancelled gesture never flings; the tracker is only released.
            case ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case ACTION_UP:
                // A touch that never passed the slop ends here without a fling.
                if (isDragging) {
                    if (velocityTracker != null) {
                        lastX = getEventX(ev);
                        lastY = getEventY(ev);

                        // Compute velocity in pixels per second
                        velocityTracker.addMovement(ev);
                        // 1000 makes the tracker report pixels per second, the unit
                        // minFlingVelocity is in.
                        velocityTracker.computeCurrentVelocity(1000);

                        final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
                                .getYVelocity();

                        // If the velocity reaches minVelocity, perform a fling
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            // Velocities are sign-flipped against the finger, so a finger flung to
                            // the left gives a positive horizontal value.
                            listener.onFling(lastX, lastY, -vX, -vY);
                        }
                    }
                }

                // Recycle Velocity Tracker
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }

        // Every event is reported as consumed, including actions no case handles.
        return true;
    }
}
