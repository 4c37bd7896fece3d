package com.welbetia.util;

import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.DataStore;

/**
 * A screen together with the store it reads, as the activity component hands them out.
 */
public final class DataStoreWrapper {
    public final BaliWatchedActivity activity;
    public final DataStore dataStore;

    public DataStoreWrapper(BaliWatchedActivity activity, DataStore dataStore) {
        this.activity = activity;
        this.dataStore = dataStore;
    }
}
