package com.welbetia.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shows a sectioned adapter (headers with their items) in a plain ListView: each section's header
 * row followed by its item rows. Header rows hold no item (getItem gives null for them).
 */
public final class SectionedListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final StickyGridAdapter sections;

    public SectionedListAdapter(Context context, StickyGridAdapter sections) {
        this.sections = sections;
        sections.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        sections.init();
    }

    /**
     * Follows the sections' data while the screen shows it.
     */
    public void startObserving() {
        sections.resume();
    }

    public void stopObserving() {
        sections.pause();
    }

    /**
     * Lets go of the sections' data for good.
     */
    public void release() {
        sections.dispose();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int header = 0; header < sections.getNumHeaders(); header++) {
            count += 1 + sections.getCountForHeader(header);
        }
        return count;
    }

    /**
     * {header, -1} for a header row, {header, item position in the sections' adapter} for an
     * item row.
     */
    private int[] locate(int position) {
        int itemOffset = 0;
        for (int header = 0; header < sections.getNumHeaders(); header++) {
            if (position == 0) {
                return new int[] {header, -1};
            }
            position--;
            int size = sections.getCountForHeader(header);
            if (position < size) {
                return new int[] {header, itemOffset + position};
            }
            position -= size;
            itemOffset += size;
        }
        return new int[] {-1, -1};
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] >= 0 ? sections.getItem(at[1]) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] >= 0 ? TYPE_ITEM : TYPE_HEADER;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] >= 0 ? sections.getView(at[1], convertView, parent) : sections.getHeaderView(at[0], convertView, parent);
    }
}
