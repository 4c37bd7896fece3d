package com.welbetia.gallery.ui;

import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.zennonix.app.R;
import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.ui.adapters.MediaAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class GalleryTabItem {

    /**
     * Supported UI modes for each tab.
     */
    @Retention(RetentionPolicy.CLASS)
    @IntDef({TabMode.GRID, TabMode.LIST})
    @interface TabMode {
        int GRID = 1;
        int LIST = 2;
    }

    @BindView(R.id.empty_view)
    TextView mEmptyView;
    @BindView(R.id.gallery_recycleview)
    RecyclerView mRecyclerView;

    /**
     * Container view.
     */
    View container;

    /**
     * Adapter displaying the items.
     */
    MediaAdapter adapter;

    /**
     * List of items to be displayed.
     */
    List<GalleryItem.AlbumItem> items = new ArrayList<>();

    boolean selectable = false;

    /**
     * UI mode used by the tab.
     */
    int mode;

    /**
     * This constructor leaves selectable false.
     */
    public GalleryTabItem(@TabMode int mode) {
        this.mode = mode;
    }

    public GalleryTabItem(boolean selectable, @TabMode int mode) {
        this(mode);
        this.selectable = selectable;
    }

    /**
     * Only LIST counts as list mode; GRID and any other value return false.
     */
    static boolean isListMode(@TabMode int mode) {
        return mode == TabMode.LIST;
    }

    /**
     * Updates the adapter of the tab with the provided items.
     * Allows an empty list.
     *
     * @param items the new list of elements that will be displayed by the tab
     */
    public final void setItems(List<GalleryItem.AlbumItem> items) {
        // The list is stored even with no adapter yet or a null list; in those cases only the
        // adapter and empty view update is skipped.
        this.items = items;
        // With a null list, neither the adapter nor the empty view changes.
        if (adapter != null && items != null) {
            adapter.setItems(items);
            if (items == null || items.size() == 0) {
                // An empty list shows the empty view, so mEmptyView must already be bound once an
                // adapter is set.
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

}
