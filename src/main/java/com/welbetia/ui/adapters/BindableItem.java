package com.welbetia.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.TaskException;

/**
 * One row of a list: it creates its view once, is bound to each item the row shows, and is
 * recycled before the row is reused.
 */
public interface BindableItem<T> {

    View createView(LayoutInflater inflater, ViewGroup parent);

    /** Binds the row to the item. */
    void bind(T item, int position) throws TaskException;

    void recycle();
}
