package com.welbetia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of a loader's items in sections by day: the first item of each day carries the day's
 * header above it. The list follows the loader between startLoading and stopLoading.
 */
public abstract class SectionAdapter extends BaseAdapter {

    private final Loader<? extends List<?>> source;
    private final List<Object> items = new ArrayList<Object>();

    private final BackgroundTask refresher = new BackgroundTask() {
        @Override
        protected final void run() throws TaskException {
            List<?> loaded = source.get();
            items.clear();
            if (loaded != null) {
                items.addAll(loaded);
            }
            notifyDataSetChanged();
        }
    };

    protected SectionAdapter(Loader<? extends List<?>> source) {
        this.source = source;
    }

    public void startLoading() {
        refresher.start();
    }

    public void stopLoading() {
        refresher.stop();
    }

    /**
     * The day an item belongs to, as a number of days; items of the same day share a section.
     */
    protected abstract int getDayIndex(Object item);

    protected abstract void bindItemView(View view, Object item) throws TaskException;

    protected abstract View newItemView(int position, View convertView, ViewGroup parent);

    protected abstract ListHeaderView obtainHeaderView(ListHeaderView reusedView);

    protected abstract void bindHeaderView(ListHeaderView headerView, int dayIndex, List sectionItems);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The items of the day, in the list's order.
     */
    private List<Object> sectionItems(int dayIndex) {
        List<Object> section = new ArrayList<Object>();
        for (Object item : items) {
            if (getDayIndex(item) == dayIndex) {
                section.add(item);
            }
        }
        return section;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        ListHeaderView reusedHeader = null;
        View reusedItem = null;
        if (convertView instanceof LinearLayout && convertView.getTag() instanceof View[]) {
            row = (LinearLayout) convertView;
            View[] parts = (View[]) row.getTag();
            reusedHeader = (ListHeaderView) parts[0];
            reusedItem = parts[1];
            row.removeAllViews();
        } else {
            row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
        }

        Object item = items.get(position);
        int dayIndex = getDayIndex(item);
        ListHeaderView header = null;
        if (position == 0 || getDayIndex(items.get(position - 1)) != dayIndex) {
            header = obtainHeaderView(reusedHeader);
            bindHeaderView(header, dayIndex, sectionItems(dayIndex));
            row.addView(header);
        }
        View itemView = newItemView(position, reusedItem, parent);
        try {
            bindItemView(itemView, item);
        } catch (TaskException e) {
            // the row shows what it could bind; the loader runs again when its data arrives
        }
        row.addView(itemView);
        row.setTag(new View[] {header != null ? header : reusedHeader, itemView});
        return row;
    }
}
