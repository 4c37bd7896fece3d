package com.welbetia.ui.lifecycle;

/**
 * An activity that passes its lifecycle on to the listeners added to it.
 */
public interface ActivityLifecycleDispatcher {

    void addLifecycleListener(LifecycleListener listener);

    void removeLifecycleListener(LifecycleListener listener);
}
