/*
 * Concrete row adapter bound to one fragment instance; each row's key comes from that fragment's
 * getItemKey.
 */
package com.welbetia.ui.fragments;

import android.content.Context;

import com.welbetia.async.Result;

final class BlockedListAdapter extends BlockedItemsFragment.ItemAdapter {
    final BlockedItemsFragment fragment;

    BlockedListAdapter(BlockedItemsFragment fragment, Context context, Result loader) {
        // The qualified super call makes the given fragment the outer instance of ItemAdapter.
        fragment.super(context, loader);
        this.fragment = fragment;
    }

    @Override
    protected final Object getItemKey(Object item) {
        return this.fragment.getItemKey(item);
    }
}
