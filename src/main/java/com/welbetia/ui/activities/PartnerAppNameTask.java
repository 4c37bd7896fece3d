/*
 * Finds a display name for a partner app and then sends the TPA message. It first reads the
 * attachment list for regId from the store. If there is none, it puts a new PartnerAppRequest in
 * mStateHolder and passes control to PartnerAppRequestTask, which reads that holder.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.UiLogger;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.conversation.format.PartnerAppRequest;
import com.welbetia.model.DataStore;
import com.welbetia.util.AlertUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class PartnerAppNameTask extends TaskRunner {
    final MainActivity activity;
    final String regId;
    final DataStore store;
    final Map params;
    
    PartnerAppNameTask(final MainActivity activity, final String regId, final DataStore store, final Map params) {
        this.activity = activity;
        this.regId = regId;
        this.store = store;
        this.params = params;
    }
    
    @Override
    protected final boolean runUntilTrue() throws TaskException {
        final JSONObject attachmentList = AlertUtils.getAttachmentList(this.regId, this.store);
        // The loaded check comes after the read, so a result taken before the store has loaded is
        // discarded and the task runs again.
        if (!this.store.loaded) {
            UiLogger.logDebugWithClass("waiting for attachmentList retrying", this.getClass());
            return false;
        }
        if (attachmentList == null) {
            UiLogger.logDebug("attachment list is empty, using PartnerAppFetcher");
            this.activity.mStateHolder = new PartnerAppRequest(this.regId);
            TaskRunner.run(new PartnerAppRequestTask(this));
            return true;
        }
        try {
            // If the list has no "name" string, a JSONException is thrown. It is logged, and the
            // task ends without sending.
            this.params.put("displayName", attachmentList.getString("name"));
            MainActivity.sendTpaMessage(this.activity, this.params);
            return true;
        }
        catch (JSONException ex) {
            UiLogger.logError(ex);
            return true;
        }
    }
}
