package com.welbetia.store;

import com.welbetia.model.DataStore;
import com.welbetia.util.AdSetting;
import com.welbetia.util.TriState;

import org.json.JSONArray;

/**
 * The apps the store adds to the chat's quick attachments, as the core's "attachmentList"
 * setting lists them: [{name, iconUrl, url, visibility: {bbmcontact, outercircle}}, ...].
 */
public final class StoreManager {

    private final DataStore dataStore;

    public StoreManager(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /** Whether the core has answered for the list (it may be empty). */
    public boolean isReady() {
        return dataStore.getGlobal("attachmentList").exists != TriState.MAYBE;
    }

    /** The attachment apps; empty until the core has answered. */
    public JSONArray getAttachmentList() {
        AdSetting setting = dataStore.getGlobal("attachmentList");
        JSONArray list = setting.data.optJSONArray("value");
        return list == null ? new JSONArray() : list;
    }
}
