package com.welbetia.ui;

/**
 * Names the sticky grid screens give the sticky adapter's parts.
 */
public final class BaseStickyAdapter {

    private BaseStickyAdapter() {
    }

    /**
     * Makes the view a sticky grid shows in place of what has not loaded yet.
     */
    public interface ViewFactory extends PlaceholderAdapter.ItemViewFactory {
    }
}
