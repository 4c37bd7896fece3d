package com.welbetia.ui.activities;

import com.zennonix.app.AppLogger;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.store.StoreManager;
import com.welbetia.ui.actions.AttachmentAction;
import com.welbetia.ui.views.QuickAttachmentView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the quick share view from the attachment list. It returns false while inputs are not
 * ready, as the retry logs say.
 */
final class StoreAttachmentMonitor extends TaskRunner {
    final /* synthetic */ ConversationActivity activity;
    final /* synthetic */ QuickAttachmentView adapter;
    final /* synthetic */ StoreManager store;

    StoreAttachmentMonitor(ConversationActivity conversationActivity, StoreManager attachmentStore, QuickAttachmentView quickShareView) {
        super();
        this.activity = conversationActivity;
        this.store = attachmentStore;
        this.adapter = quickShareView;
    }

    @Override
    protected final boolean runUntilTrue() throws TaskException {
        boolean result = true;
        JSONArray jSONArray = this.store.getAttachmentList();
        if (!this.store.isReady()) {
            AppLogger.logDebugWithClass("waiting for attachmentList retrying", getClass(), new Object[0]);
            result = false;
        } else if (!this.activity.contactObservable.get().isPresent()) {
            AppLogger.logDebugWithClass("waiting user info retrying", getClass(), new Object[0]);
            result = false;
        } else {
            // Items are added only in this branch, which then returns true, so one run never adds
            // an entry twice.
            for (int i = 0; i < jSONArray.length(); i++) {
                try {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    JSONObject optJSONObject = jSONObject.optJSONObject("visibility");
                    // A missing visibility object or a missing key counts as true.
                    boolean optBoolean = optJSONObject == null ? true : optJSONObject.optBoolean("bbmcontact", true);
                    boolean optBoolean2 = optJSONObject == null ? true : optJSONObject.optBoolean("outercircle", true);
                    // With isContactObservable true, an entry needs outercircle true; with it
                    // false, it needs bbmcontact true. For example, {outercircle:false} shows only
                    // when the value is false.
                    if (optBoolean2 || !this.activity.isContactObservable.get()) {
                        if (optBoolean || this.activity.isContactObservable.get()) {
                            this.adapter.addItem(new QuickAttachmentView.Item(this.activity.dataStore.getImage(jSONObject.getString("iconUrl")), jSONObject.getString("name"), new AttachmentAction(this.activity, jSONObject, this.activity.contactObservable.get().get(), this.activity.conversationUri)));
                        }
                    }
                } catch (JSONException e) {
                    AppLogger.logError(e);
                }
            }
        }
        return result;
    }
}
