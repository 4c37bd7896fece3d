package com.welbetia.bali.ui.main.base;

import android.support.v7.widget.AppCompatButton;
import android.view.View;

/**
 * Forwards clicks to the target view.
 */
public final class ClickDelegate implements View.OnClickListener {

    final MonitoredFragment monitoredFragment;
    final AppCompatButton target;

    /**
     * Constructor
     * @param target View to forward the click to, if null, does nothing
     */
    public ClickDelegate(final MonitoredFragment monitoredFragment,
            final AppCompatButton target) {

        super();
        this.monitoredFragment = monitoredFragment;
        this.target = target;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View v) {
        // The clicked view is ignored; the click is replayed on the target so both views share the
        // target's handling.
        if (this.target != null) {
            this.target.performClick();
        }
    }
}
