package com.welbetia.util;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for views shown one (or a few) at a time.
 */
public final class VisibilityUtils {

    private VisibilityUtils() {
    }

    /** Views of which only some are visible at a time; the others are gone. */
    public static final class VisibilityGroup {
        private final List<View> views = new ArrayList<View>();

        public void setViews(List<? extends View> members) {
            views.clear();
            views.addAll(members);
        }

        /** Shows the given views of the group and hides the others. */
        public void showOnly(View... shown) {
            List<View> visible = Arrays.asList(shown);
            for (View view : views) {
                if (view != null) {
                    view.setVisibility(visible.contains(view) ? View.VISIBLE : View.GONE);
                }
            }
            for (View view : shown) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
