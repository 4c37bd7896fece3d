package com.welbetia.model.api.lists;

/**
 * Hears how a list's items changed, by position.
 */
public interface ListChangeListener {
    void onItemsInserted(int positionStart, int itemCount);

    void onItemsRemoved(int positionStart, int itemCount);

    void onItemsChanged(int positionStart, int itemCount);

    void onDataSetChanged();
}
