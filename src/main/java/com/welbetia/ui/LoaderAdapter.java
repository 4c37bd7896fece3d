package com.welbetia.ui;

import com.welbetia.async.Result;

import java.util.List;

/**
 * A list adapter of a loader's items that follows the loader from the start until release.
 */
public abstract class LoaderAdapter extends BaseListAdapter<Object, Object> {

    @SuppressWarnings("unchecked")
    protected LoaderAdapter(Result<? extends List<?>> loader) {
        super((Result<List<Object>>) (Result) loader);
        resume();
    }
}
