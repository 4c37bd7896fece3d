/*
 * Drives a fling animation through a plain Scroller with the same polling contract as the other
 * flinger: start with fling, then call computeScrollOffset each frame and read the current
 * position until it is finished.
 */
package app.fling;

import android.content.Context;
import android.widget.Scroller;

public final class ScrollerFlinger extends Flinger {
    private final Scroller scroller;

    public ScrollerFlinger(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public final boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    @Override
    public final void fling(int startX, int startY, int vX, int vY, int minX, int maxX, int minY, int maxY) {
        // Scroller.fling takes no overscroll range, so the position stays clamped to the given
        // bounds.
        scroller.fling(startX, startY, vX, vY, minX, maxX, minY, maxY);
    }

    @Override
    public final void abort() {
        scroller.forceFinished(true);
    }

    @Override
    public final boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public final int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public final int getCurrY() {
        return scroller.getCurrY();
    }
}
