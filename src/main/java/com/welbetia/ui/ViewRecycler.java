package com.welbetia.ui;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A pool of views grouped by item type. Views with a key are kept by that key, the others in a list. The pool is cleared when memory
 * runs low.
 */
public final class ViewRecycler implements ComponentCallbacks2 {

    /**
     * List of views being pooled for a given type, by different types.
     */
    final SparseArray<SoftReference<RecycledViews>> recycledByType = new SparseArray<SoftReference<RecycledViews>>();

    public void cacheView(final int type, long keyedId, View view) {
        // Pools sit behind soft references, so the collector may drop a type's pool under memory
        // pressure, and a fresh pool is then created. The local variable holds the pool strongly
        // for the rest of the call.
        final SoftReference<RecycledViews> recycledRoot = recycledByType.get(type);
        RecycledViews recycledViews = recycledRoot != null ? recycledRoot.get() : null;
        if (recycledRoot == null || recycledRoot.get() == null) {
            recycledViews = new RecycledViews();
            recycledByType.put(type, new SoftReference<ViewRecycler.RecycledViews>(recycledViews));
        }
        // A second view with a taken key goes to the unkeyed list. Caching v1 then v2 under key 7
        // keeps v1 under 7 and puts v2 in the list.
        if (keyedId != -1 && !recycledViews.keyedViews.containsKey(keyedId)) {
            recycledViews.keyedViews.put(keyedId, view);
        } else {
            recycledViews.unkeyedViews.add(view);
        }
    }

    /**
     * Container class for the recycled views of one type.
     */
    public static final class RecycledViews {

        /** The recycled views */
        ArrayList<View> unkeyedViews = new ArrayList<View>();
        Map<Long, View> keyedViews = new HashMap<Long, View>();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onTrimMemory(final int level) {
        // Drops every pool at these levels. Milder levels keep the pools.
        switch (level) {
        case TRIM_MEMORY_COMPLETE:
        case TRIM_MEMORY_MODERATE:
        case TRIM_MEMORY_RUNNING_CRITICAL:
        case TRIM_MEMORY_UI_HIDDEN:
        case TRIM_MEMORY_BACKGROUND:
            recycledByType.clear();
            break;
        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
