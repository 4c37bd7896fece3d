/*
 * Finds the empty-state TextView and the RecyclerView in a source view and stores them in a
 * GalleryTabItem's fields, and clears those fields again on unbind.
 */
package com.welbetia.gallery.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class GalleryTabItem_ViewBinding<T extends GalleryTabItem> implements Unbinder {
    protected T target;

    public GalleryTabItem_ViewBinding(T target, View source) {
        this.target = target;

        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.gallery_recycleview, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // Each binding can be unbound once; a second call finds target already null and throws
        // IllegalStateException.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mEmptyView = null;
        target.mRecyclerView = null;

        this.target = null;
    }
}
