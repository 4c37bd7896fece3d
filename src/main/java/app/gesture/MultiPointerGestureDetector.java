/*
 * Extends the drag and fling detection to multi-touch by following one active pointer. Each event
 * first updates which pointer is active and recomputes its index, then goes to the base logic,
 * which reads coordinates through getEventX and getEventY at that index. When the active finger
 * lifts while another stays down, the other finger takes over and the drag origin moves to it.
 */
package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MASK;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_MASK;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MultiPointerGestureDetector extends CupcakeGestureDetector {
    private static final int INVALID_POINTER_ID = -1;
    private int activePointerId = INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    final float getEventX(MotionEvent ev) {
        // An index of -1 or out of range makes the call throw, and the first pointer's coordinate
        // is used instead.
        try {
            return ev.getX(activePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    @Override
    final float getEventY(MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & ACTION_MASK) {
            case ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case ACTION_CANCEL:
            case ACTION_UP:
                activePointerId = INVALID_POINTER_ID;
                break;
            case ACTION_POINTER_UP:
                // The pointer's index sits in the second byte of the action: for 0x0106, masking
                // with 0xff00 and shifting by 8 gives index 1.
                final int pointerIndex = (ACTION_POINTER_INDEX_MASK & ev.getAction()) >> ACTION_POINTER_INDEX_SHIFT;

                final int pointerId = ev.getPointerId(pointerIndex);

                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);

                    // Moving the origin to the new finger keeps the next drag delta from jumping
                    // by the distance between fingers.
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }

        // With no active pointer, the index of pointer id 0 is looked up; findPointerIndex gives
        // -1 when that id is absent, which getEventX then handles.
        activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId : 0);

        return super.onTouchEvent(ev);
    }
}
