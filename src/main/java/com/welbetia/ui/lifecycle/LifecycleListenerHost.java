package com.welbetia.ui.lifecycle;

/**
 * Something that takes lifecycle listeners (an activity that is not a BaliWatchedActivity).
 */
public interface LifecycleListenerHost {

    void addListener(LifecycleListener listener);

    void removeListener(LifecycleListener listener);
}
