package com.welbetia.bbid;

import com.welbetia.calendar.ContactStore;
import com.welbetia.nativeservice.AdApiClient;

/**
 * The store of the core's groups channel as the app reads it.
 */
public class BbidModel extends ContactStore {

    public BbidModel(AdApiClient client) {
        super(client);
    }
}
