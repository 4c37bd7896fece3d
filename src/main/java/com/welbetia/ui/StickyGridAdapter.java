package com.welbetia.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zennonix.app.UiLogger;
import com.welbetia.async.ChangeListener;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.ObservableValue;
import com.google.common.base.Optional;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for a sticky grid with section headers.
 */
public abstract class StickyGridAdapter<T, K, Sk> extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    /**
     * After a build, flatItems, idMapper.stableIds and the sum of sectionSizes all have the same
     * length, in section order.
     */
    Object[] flatItems = new Object[0];
    protected List<Section<T, Sk>> sections;

    protected int[] sectionSizes = new int[0];

    // Whether an update is pending. While it is, we ignore updates from the data.
    private boolean updatePending = false;

    // Maps item keys to stable ids.
    final StableIdMap<K> idMapper = new StableIdMap<K>();

    private final ChangeListener changeListener = new ChangeListener() {

        @Override
        public final void onChange() {
            // Coalesces a burst of changes into one posted rebuild. Further changes are dropped
            // until the runnable has run.
            if (StickyGridAdapter.this.updatePending) {
                return;
            }
            StickyGridAdapter.this.updatePending = true;

            // Run it through the runner.
            StickyGridAdapter.this.updateScheduler.post(StickyGridAdapter.this.updateRunnable);
        }
    };

    // The updating runnable, this can be cancelled or enqueued.
    private final Runnable updateRunnable = new Runnable() {

        @Override
        public final void run() {
            // Null the data objects to prompt a re-load, and unset the pending flag.
            StickyGridAdapter.this.sections = null;
            // Cleared before the rebuild, so a change arriving during it posts another pass.
            StickyGridAdapter.this.updatePending = false;

            // Rebuild the data.
            StickyGridAdapter.this.buildSections();

            // Notify the header adapter and this adapter.
            if (StickyGridAdapter.this.headerAdapter != null) {
                StickyGridAdapter.this.headerAdapter.notifyDataSetChanged();
            }
            StickyGridAdapter.this.notifyDataSetChanged();
        }
    };

    public MemberListAdapter adapter;
    /**
     * Supplies the item rows to MemberListAdapter, reading from flatItems and the stable id map.
     */
    private BindingAdapter<T> itemAdapter = new BindingAdapter<T>() {

        @Override
        public final int getCount() {
            return StickyGridAdapter.this.flatItems.length;
        }

        @Override
        public final T getItem(int position) {
            return position >= 0 && position < getCount() ? (T) StickyGridAdapter.this.flatItems[position] : null;
        }

        @Override
        public final long getItemId(int position) {
            return StickyGridAdapter.this.idMapper.stableIds[position];
        }

        @Override
        protected final void bindView(View convertView, T datum) throws TaskException {
            StickyGridAdapter.this.bindItemView(convertView, datum);
        }

        @Override
        public final int getViewTypeCount() {
            return StickyGridAdapter.this.getViewTypeCount();
        }

        @Override
        public final int getItemViewType(int position) {
            return StickyGridAdapter.this.getItemViewType(position);
        }

        @Override
        protected final View newView(int position, View convertView, ViewGroup parent) {
            // Get the view type and pass it to getView.
            return StickyGridAdapter.this.newItemView(parent, getItemViewType(position));
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

    };

    /**
     * Supplies header views. Header ids are section positions and are declared not stable.
     */
    private BindingAdapter<Sk> headerAdapter = new BindingAdapter<Sk>() {

        @Override
        public final int getCount() {
            return StickyGridAdapter.this.sections == null ? 0 : StickyGridAdapter.this.sections.size();
        }

        @Override
        public final Sk getItem(int position) {
            Sk item = null;
            if (position >= 0 && position < StickyGridAdapter.this.sections.size()) {
                try {
                    Section<T, Sk> section = StickyGridAdapter.this.sections.get(position);
                    if (section != null) {
                        item = section.key;
                    }
                }
                catch (IndexOutOfBoundsException ibe) {
                	UiLogger.logError(ibe, "Ignoring a bad position in the grid headers: " + position + " having current size : " + StickyGridAdapter.this.sections.size());
                }
            }
            return item;
        }

        @Override
        public final long getItemId(int position) {
            // We pre-calculate the section headers, so the id can be contiguous.
            return position;
        }

        @Override
        protected final View newView(int position, View convertView, ViewGroup parent) {
            return StickyGridAdapter.this.newHeaderView();
        }

        @Override
        protected final void bindView(View convertView, Sk datum) throws TaskException {
            StickyGridAdapter.this.bindHeaderView(convertView, datum);
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }
    };

    private Map<Sk, ObservableValue<Integer>> sectionCounts = new HashMap<Sk, ObservableValue<Integer>>();
    private final Result<List<Section<T, Sk>>> source;
    private final MainThreadScheduler updateScheduler;

    /**
     * Builds immediately, so counts and ids exist before the first layout as long as the source
     * loads.
     */
    public StickyGridAdapter(Context context, Result<List<Section<T, Sk>>> source, MainThreadScheduler updateScheduler) {

        this.source = source;
        this.source.addListener(this.changeListener);

        this.adapter = new MemberListAdapter(context, this.itemAdapter);

        this.updateScheduler = updateScheduler;

        // On construction, build the data objects.
        this.buildSections();
    }

    @Override
    public final int getCount() {
        return this.flatItems.length;
    }

    @Override
    public final T getItem(int position) {
        return position >= 0 && position < this.flatItems.length ? (T) this.flatItems[position] : null;
    }

    /**
     * Rebuilds the data structure for the adapter.
     */
    private void buildSections() {
        // Only if they aren't already built...
        if (this.sections != null) {
            // Only the update runnable clears sections, so a build from any other path keeps the
            // current data.
            return;
        }

        // Load/hold the new sections.
        try {
            // If get throws, sections stays null and the previous flatItems, sizes and ids are
            // kept.
            this.sections = this.source.get();
        }
        catch (TaskException e) {
            // ignore, if the sections could not be loaded, there is nothing to build.
        }

        if (this.sections == null) {
            return;
        }

        // Example: sections of 2 and 3 items give 5 flat items, sectionSizes {2, 3}, b() returning
        // 2 and a(1) returning 3.
        int newLength = 0;
        for (Section<T, Sk> section : this.sections) {
            newLength += section.items.size();
        }

        // Flatten out the items.
        Object[] newFlatItems = new Object[newLength];
        int itemIndex = 0;
        for (Section<T, Sk> section : this.sections) {
            for (T item : section.items) {
                newFlatItems[itemIndex] = item;
                itemIndex++;
            }
        }

        // Re-assign the item ids.
        List<K> list = new ArrayList<K>(newFlatItems.length);

        for (Object o : newFlatItems) {
            list.add(this.getItemKey((T) o));
        }

        // Derive the new section counts and names
        Map<Sk, ObservableValue<Integer>> newSectionCounts = new HashMap<Sk, ObservableValue<Integer>>();
        // A key shared by several sections gets one value, holding the size of the last such
        // section.
        for (int sectionIndex = 0; sectionIndex < this.sections.size(); sectionIndex++) {
            Section<T, Sk> section = this.sections.get(sectionIndex);
            Sk sectionKey = section.key;
            ObservableValue<Integer> val = newSectionCounts.get(sectionKey);
            if (val == null) {
                val = new ObservableValue<Integer>(0);
            }
            val.set(section.items.size());
            newSectionCounts.put(sectionKey, val);
        }

        // Derive the sizes.
        int[] newSectionSizes = new int[this.sections.size()];
        for (int i = 0; i < this.sections.size(); i++) {
            newSectionSizes[i] = this.sections.get(i).items.size();
        }
        this.sectionSizes = newSectionSizes;
        this.sectionCounts = newSectionCounts;
        // Ids and flatItems must change together, because getItemId indexes stableIds with the
        // same positions as flatItems.
        this.idMapper.assignIds(list);
        this.flatItems = newFlatItems;
    }

    /**
     * An unknown key yields 0 and registers a placeholder, which the next rebuild replaces.
     */
    protected final int getSectionCount(Sk key) throws TaskException {
        ObservableValue<Integer> value = this.sectionCounts.get(key);
        if (value == null) {
            value = new ObservableValue<Integer>(0);
            this.sectionCounts.put(key, value);
        }

        // Return the value.
        return value.get();
    }

    public abstract K getItemKey(T t);

    public abstract void bindItemView(View view, T t) throws TaskException;

    public abstract View newItemView(ViewGroup viewGroup, int viewType);

    public abstract void bindHeaderView(View view, Sk k) throws TaskException;

    public abstract View newHeaderView();

    @Override
    public final long getItemId(int position) {
        return this.idMapper.stableIds[position];
    }

    // contiguous: no
    @Override
    public final boolean hasStableIds() {
        return true;
    }

    // Sticky grid headers adapter implementation, proxy to the data...
    @Override
    public final int getNumHeaders() {
        return this.sectionSizes.length;
    }

    @Override
    public final int getCountForHeader(int section) {
        return this.sectionSizes[section];
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Item views come from MemberListAdapter, which wraps itemAdapter.
        return this.adapter.getView(position, convertView, parent);
    }

    @Override
    public final View getHeaderView(int position, View convertView, ViewGroup parent) {
        return this.headerAdapter.getView(position, convertView, parent);
    }

    // Proxy methods to the member list adapter.
    public final void setItemClickListener(MemberListAdapter.ItemClickListener itemClickListener) {
        this.adapter.itemClickListener = Optional.fromNullable(itemClickListener);
    }

    public final void setChoiceMode(int choiceMode) {
        this.adapter.choiceMode = choiceMode;
    }

    public final void disableItemClick() {
        this.adapter.itemClickEnabled = false;
    }

    public final void disableItemLongClick() {
        this.adapter.itemLongClickEnabled = false;
    }

    public final void resume() {
        this.adapter.resume();
        this.itemAdapter.resume();
        this.headerAdapter.resume();
    }

    public final void pause() {
        this.adapter.pause();
        this.itemAdapter.pause();
        this.headerAdapter.pause();
    }

    /**
     * Cancels any pending rebuild so that it does not run on the fields nulled here. The adapter
     * must not be used afterwards, because resume, pause and the view getters would hit null
     * fields.
     */
    public final void dispose() {
        this.adapter.dispose();
        this.source.removeListener(this.changeListener);
        this.source.get().clear();
        if (this.sections != null) {
            this.sections.clear();
        }
        this.flatItems = null;
        this.updateScheduler.cancel(this.updateRunnable);
        this.itemAdapter.pause();
        this.itemAdapter = null;
        this.headerAdapter.pause();
        this.headerAdapter = null;
        this.adapter = null;
        this.sectionCounts.clear();
    }

    /**
     * Builds the sections from the source now (the first pass before any change arrives).
     */
    public final void init() {
        this.buildSections();
        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds the sections from the source, as a change of the source does.
     */
    public final void refresh() {
        this.changeListener.onChange();
    }

    /**
     * Makes the cells shown in place of items that are not loaded yet (see PlaceholderAdapter).
     */
    public final void setPlaceholderFactory(PlaceholderAdapter.ItemViewFactory factory) {
        this.placeholders.factory = factory;
    }

    /**
     * How many placeholder cells stand in for the items while the source is loading.
     */
    public final void setPlaceholderCount(int count) {
        this.placeholders.count = count;
    }

    /**
     * The placeholder cells of this grid, for a grid to show while the source is pending.
     */
    public final PlaceholderAdapter placeholders = new PlaceholderAdapter();

    /**
     * The grid's column count, which the adapter keeps equal to the grid's.
     */
    public int numColumns = 1;

    public final void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }
}
