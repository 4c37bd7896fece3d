package com.welbetia.ui.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.di.AppInjector;
import com.welbetia.ui.state.State;
import com.welbetia.ui.state.Subscriber;

/**
 * Base for fragments that receive state changes. onChange may be called on any thread, and onEvent
 * always runs on the UI thread.
 */
public abstract class ListenerFragment<T extends State> extends Fragment implements Subscriber<T> {
    @Override
    public final void onChange(final T event) {
        // Checked only when the event arrives. The fragment can still detach before the posted
        // runnable runs onEvent.
        if (!isAdded() || isDetached()) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override public final void run() {
                onEvent(event);
            }
        });
    }

    /**
     * Assumes the host is a BaliWatchedActivity. Any other host throws ClassCastException, and
     * with no activity a NullPointerException follows.
     */
    protected final AppInjector getPresenterComponent() {
        return ((BaliWatchedActivity) getActivity()).getComponent3();
    }

    /**
     * Implemented by subclasses to handle the incoming event in a type-safe manner,
     * with no type cast needed - event will be type T
     */
    public abstract void onEvent(T event);
}
