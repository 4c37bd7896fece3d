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

    /** The user's groups (the same list as getGroups), as the chat list and main screen read it. */
    public ListResult<com.welbetia.calendar.Group> getGroupList() {
        return getGroups();
    }

    /** How many groups the user is in (the same as getGroupCountLoader). */
    public com.welbetia.async.Loader<Integer> getGroupCount() {
        return getGroupCountLoader();
    }

    /** How many groups the user may be in at most (the same as getMaxGroupCountLoader). */
    public com.welbetia.async.Loader<Integer> getGroupLimit() {
        return getMaxGroupCountLoader();
    }
}
