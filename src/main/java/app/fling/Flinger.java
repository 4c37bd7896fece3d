package app.fling;

/**
 * A fling over a bounded area: start it, then read the current position on each frame while
 * computeScrollOffset returns true.
 */
public abstract class Flinger {
    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int vX, int vY, int minX, int maxX, int minY, int maxY);

    public abstract void abort();

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
