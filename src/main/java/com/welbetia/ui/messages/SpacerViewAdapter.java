/*
 * Supplies a blank spacer row with no data: createView builds a SpacerView with 1 when compact and
 * 50 otherwise, and bind and recycle do nothing.
 */
package com.welbetia.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.TaskException;
import com.welbetia.ui.adapters.BindableItem;

public final class SpacerViewAdapter<T> implements BindableItem<T> {
    /**
     * Fixed at construction, so every view created by this adapter uses the same size argument.
     */
    private boolean compact;

    public SpacerViewAdapter(boolean compact) {
        this.compact = compact;
    }

    @Override
    public void bind(T item, int position) throws TaskException {
        // No data binding
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        return this.compact ? new SpacerView(inflater.getContext(), 1) : new SpacerView(inflater.getContext(), 50);
    }

    @Override
    public void recycle() {
        // No recycling
    }
}
