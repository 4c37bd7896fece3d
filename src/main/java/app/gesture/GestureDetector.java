package app.gesture;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean onTouchEvent(MotionEvent ev);

    boolean isInProgress();

    boolean isDragging();

    void setListener(GestureListener listener);
}
