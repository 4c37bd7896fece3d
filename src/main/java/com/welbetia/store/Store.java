package com.welbetia.store;

import com.welbetia.model.DataStore;
import com.welbetia.model.PartnerApp;

/**
 * The store of the partner apps the messages of third-party apps come from: their registration
 * and configuration as the core holds them.
 */
public class Store {
    private final DataStore dataStore;

    public Store(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /** The partner app of this id; its exists is MAYBE until the core has answered. */
    public PartnerApp getPartnerApp(String appId) {
        return dataStore.getPartnerApp(appId);
    }
}
