/*
 * Connects MeTabMyChannelCreateViewHolder's onClick to the create layout inside a row, and removes
 * that link on unbind.
 */
package com.welbetia.ui.viewholders.metab;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class MeTabMyChannelCreateViewHolder_ViewBinding<T extends MeTabMyChannelCreateViewHolder> implements Unbinder {
    protected T target;

    private View createLayout;

    public MeTabMyChannelCreateViewHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Throws, naming the onClick method, if the row has no mychannel_create_layout view.
        view = Utils.findRequiredView(source, R.id.mychannel_create_layout, "method 'onClick'");
        createLayout = view;
        // ButterKnife's debouncing listener drops rapid repeat clicks before forwarding to the
        // holder.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick();
            }

        });
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // A second unbind is an error, because the first one sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Removing the listener means the row view no longer holds the view holder through it.
        createLayout.setOnClickListener(null);
        createLayout = null;

        this.target = null;
    }
}
