/*
 * Binds the required me_tab_list RecyclerView into MeTabFragment.recyclerView, failing at bind
 * time if the layout lacks it; unbind nulls the field and throws if it is called again.
 */
package com.welbetia.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class MeTabFragment_ViewBinding<T extends MeTabFragment> implements Unbinder {
    protected T target;

    public MeTabFragment_ViewBinding(T target, View source) {
        this.target = target;
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.me_tab_list, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public final void unbind() {
        T t = this.target;
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        t.recyclerView = null;
        this.target = null;
    }
}
