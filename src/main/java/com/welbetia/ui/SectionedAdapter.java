package com.welbetia.ui;

import com.welbetia.async.Loader;

import java.util.List;

/**
 * A list of a loader's items in sections, as SectionAdapter, by the names the list screens give
 * the section of an item (getSectionIndex) and the making of a header (createHeaderView).
 */
public abstract class SectionedAdapter extends SectionAdapter {

    protected SectionedAdapter(Loader<? extends List<?>> source) {
        super(source);
        startLoading();
    }

    /**
     * The section an item belongs to; items of the same section share a header.
     */
    protected abstract int getSectionIndex(Object item);

    /**
     * A header view: the reused one, or a new one when reused is null.
     */
    protected abstract ListHeaderView createHeaderView(ListHeaderView reused);

    @Override
    protected final int getDayIndex(Object item) {
        return getSectionIndex(item);
    }

    @Override
    protected final ListHeaderView obtainHeaderView(ListHeaderView reusedView) {
        return createHeaderView(reusedView);
    }
}
