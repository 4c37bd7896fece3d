package com.welbetia.ui;

import android.widget.ListAdapter;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.TaskException;

import java.util.List;

/**
 * Exposes a paged comment list as a list adapter, asking for the next page as rows near the end
 * are requested.
 */
public abstract class PagedAdapter<T> extends BindingAdapter<T> implements ListAdapter, ChangeListener {

    protected final ChannelCommentList<T> pagedList;

    public boolean prefetchEnabled = true;

    private int pageSize;
    private boolean hasMore = true;
    private List<T> items;
    private boolean loaded;
    private boolean loadRequested;

    /**
     * If the first load throws, items stays null and loaded stays false, so changes are ignored
     * until resume.
     */
    public PagedAdapter(ChannelCommentList<T> pagedList, int pageSize) {
        this.pagedList = pagedList;
        this.pagedList.addListener(this);
        this.pageSize = pageSize;
        try {
            // Load what is already available, or the first page if nothing is.
            this.items = this.pagedList.getRange(0, this.pagedList.size() == 0 ? this.pageSize : this.pagedList.size());
            this.loaded = true;
        } catch (TaskException e) {
            // ignore.
        }
    }

    @Override
    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        try {
            int count = this.items.size();
            if (count > position) {
                // Request the next page when the item 10 from the end is shown.
                if (this.prefetchEnabled && this.hasMore && !this.pagedList.isLoading() && position == count - 10) {
                    this.loadRequested = true;
                    // Example: with 30 items and pageSize 20, showing position 20 requests items
                    // 30 to 50.
                    try {
                        this.pagedList.getRange(count, count + this.pageSize);
                    } catch (TaskException e) {
                        // ignore, the row itself is still returned.
                    }
                }
                return this.items.get(position);
            }
            // A position past the end returns null and asks for the next page instead.
            if (this.prefetchEnabled && this.hasMore && !this.pagedList.isLoading()) {
                this.loadRequested = true;
                this.pagedList.getRange(count, count + this.pageSize);
            }
        } catch (TaskException e) {
            // ignore, may happen when item loading fails or is cancelled.
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when rows are inserted.
        return position;
    }

    @Override
    public final void onChange() {
        try {
            // Changes are applied only after a successful first load or resume, and not after
            // pause.
            if (this.loaded) {
                int oldCount = this.items.size();
                if (this.pagedList.size() > 0) {
                    this.items = this.pagedList.getRange(0, this.pagedList.size());
                } else if (this.pagedList.size() == 0) {
                    this.items.clear();
                }

                // Update hasMore state.
                if (this.loadRequested && oldCount == this.items.size() && this.pagedList.size() >= this.pagedList.getTotalCount()) {
                    this.hasMore = false;
                } else {
                    this.hasMore = true;
                }

                this.notifyDataSetChanged();
            }
        } catch (TaskException e) {
            // ignore, may occur when list loading fails or is cancelled.
        }
    }

    @Override
    public final void resume() {
        try {
            super.resume();
            // Reloads at least one page, or everything already held if that is more.
            this.items = this.pagedList.getRange(0, Math.max(this.pageSize, this.pagedList.size()));
            this.loaded = true;
        } catch (TaskException e) {
            // ignore, may occur when list loading fails or is cancelled.
        }
    }

    @Override
    public final void pause() {
        super.pause();
        this.loaded = false;
    }

    /**
     * Asks the list to load again from the start, keeping what it holds until the new pages come
     * (they reach the adapter through onChange).
     */
    public void refresh() {
        this.pagedList.refresh(false);
    }
}
