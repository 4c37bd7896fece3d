package com.welbetia.util;

import com.welbetia.nativeservice.AccountState;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

/**
 * Holds the signed-in user's ID properties (bbid, pin, the secondary id the user registered) as
 * the service last reported them. refresh() reads them again; until a read succeeds the data
 * counts as not fetched.
 */
public final class BbidUserPropertiesFetcher {
    public String bbid = "";
    public String pin = "";
    public String secondaryId = "";
    private boolean dataFetched;

    public boolean isDataFetched() {
        return dataFetched;
    }

    /**
     * Reads the properties from the service's identity state; a state that is not synced yet
     * leaves the data not fetched.
     */
    public void refresh() {
        try {
            AccountState.IdentityState identity = Alaska.getIdentityState();
            if (identity != null && identity.synced) {
                bbid = identity.bbid;
                pin = identity.pin;
                dataFetched = true;
            } else {
                dataFetched = false;
            }
        } catch (Exception e) {
            AppLogger.logWarning("BbidUserPropertiesFetcher: refresh failed " + e);
            dataFetched = false;
        }
    }
}
