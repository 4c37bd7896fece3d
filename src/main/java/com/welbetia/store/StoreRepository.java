package com.welbetia.store;

import com.welbetia.model.DataStore;

/**
 * The partner apps' store as the third-party app bubbles hold it.
 */
public final class StoreRepository extends Store {

    public StoreRepository(DataStore dataStore) {
        super(dataStore);
    }
}
