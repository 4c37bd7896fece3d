package com.welbetia.util;

/**
 * The screenshot watching of {@link ScreenshotDetector} under the name some callers give it.
 */
public final class ScreenshotObserver {

    /** A {@link ScreenshotDetector.Listener}. */
    public abstract static class Callback extends ScreenshotDetector.Listener {
    }

    private ScreenshotObserver() {
    }
}
