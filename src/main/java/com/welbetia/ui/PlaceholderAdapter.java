package com.welbetia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list of count placeholder cells, each made by the factory: what a list or grid shows in place
 * of its rows while they load.
 */
public final class PlaceholderAdapter extends BaseAdapter {

    /**
     * Makes one placeholder cell, laid out like a real row.
     */
    public interface ItemViewFactory {
        View createView(ViewGroup parent);
    }

    public ItemViewFactory factory;
    public int count;

    @Override
    public int getCount() {
        return factory == null ? 0 : count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : factory.createView(parent);
    }
}
