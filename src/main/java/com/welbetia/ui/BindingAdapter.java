package com.welbetia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welbetia.async.TaskException;

/**
 * List adapter that splits a row into creating its view (newView, given an old row to reuse or
 * null) and filling it with the item (bindView). A row whose data is not there yet
 * (TaskException) is shown as created and filled on the next redraw.
 */
public abstract class BindingAdapter<T> extends BaseAdapter {

    @Override
    public abstract T getItem(int position);

    /**
     * Creates the row view for a position; convertView is an old row to reuse, or null.
     */
    protected View newView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    protected abstract void bindView(View view, T item) throws TaskException;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = newView(position, convertView, parent);
        try {
            bindView(view, getItem(position));
        } catch (TaskException e) {
            // Not there yet: the row is filled on the next redraw.
        }
        return view;
    }

    /** The screen came to the front: subclasses start watching their data. */
    public void resume() {
    }

    /** The screen left the front: subclasses stop watching their data. */
    public void pause() {
    }
}
