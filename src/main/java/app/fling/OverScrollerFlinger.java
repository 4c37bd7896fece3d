/*
 * Drives a fling animation through an OverScroller. fling starts the motion inside the given
 * bounds, and callers then poll computeScrollOffset each frame and read getCurrX and getCurrY
 * until it returns false or isFinished is true. abort stops the motion where it is.
 */
package app.fling;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollerFlinger extends Flinger {
    protected final OverScroller scroller;
    private boolean finishPending = false;

    public OverScrollerFlinger(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // When a finish is pending, one step is spent and the flag is cleared before the step
        // whose result is returned.
        if (finishPending) {
            scroller.computeScrollOffset();
            finishPending = false;
        }

        return scroller.computeScrollOffset();
    }

    @Override
    public final void fling(int startX, int startY, int vX, int vY, int minX, int maxX, int minY, int maxY) {
        // The two trailing zeros are the horizontal and vertical overscroll ranges, so the
        // position never travels past the min and max bounds.
        scroller.fling(startX, startY, vX, vY, minX, maxX, minY, maxY, 0, 0);
    }

    @Override
    public final void abort() {
        scroller.forceFinished(true);
    }

    @Override
    public final int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public final int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public final boolean isFinished() {
        return scroller.isFinished();
    }
}
