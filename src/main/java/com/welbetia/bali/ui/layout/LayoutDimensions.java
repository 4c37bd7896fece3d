package com.welbetia.bali.ui.layout;

import android.content.res.Resources;

import com.zennonix.app.R;

/**
 * Sizes of the feed's layout that depend on the screen.
 */
public final class LayoutDimensions {

    private LayoutDimensions() {
    }

    /** The margin the feed's items get on each side beyond their own (wider on large screens). */
    public static int getExtraMargin(Resources res) {
        return res.getDimensionPixelSize(R.dimen.layout_extra_margin);
    }
}
