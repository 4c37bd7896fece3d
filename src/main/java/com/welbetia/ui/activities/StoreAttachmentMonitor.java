/*
 * Adds store-provided attachment items to the quick attachment panel once the store is ready and
 * the contact value is present, returning false while either is missing. Each entry of the store's
 * JSON list becomes an item with its icon, its name and an action bound to the activity, the
 * contact and the conversation.
 */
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

final class StoreAttachmentMonitor extends TaskRunner {
    final ConversationActivity activity;
    final QuickAttachmentView attachmentView;
    final StoreManager store;

    StoreAttachmentMonitor(ConversationActivity conversationActivity, StoreManager store, QuickAttachmentView quickAttachmentView) {
        super();
        this.activity = conversationActivity;
        this.store = store;
        this.attachmentView = quickAttachmentView;
    }

    @Override
    protected final boolean runUntilTrue() throws TaskException {
        boolean result = true;
        JSONArray attachmentList = this.store.getAttachmentList();
        if (!this.store.isReady()) {
            AppLogger.logDebugWithClass("waiting for attachmentList retrying", getClass());
            result = false;
        } else if (!this.activity.contactObservable.get().isPresent()) {
            AppLogger.logDebugWithClass("waiting user info retrying", getClass());
            result = false;
        } else {
            // A malformed entry is logged and skipped, and the loop continues with the next one.
            for (int i = 0; i < attachmentList.length(); i++) {
                try {
                    JSONObject attachment = attachmentList.getJSONObject(i);
                    JSONObject visibility = attachment.optJSONObject("visibility");
                    // A missing visibility object or missing key defaults to shown for both flags.
                    boolean showForBbmContact = visibility == null ? true : visibility.optBoolean("bbmcontact", true);
                    boolean showForOuterCircle = visibility == null ? true : visibility.optBoolean("outercircle", true);
                    // The two checks reduce to this: with isContactObservable true, the
                    // outercircle flag decides, and otherwise the other flag does. For example,
                    // visibility {outercircle:false} hides the item only when isContactObservable
                    // is true.
                    if (showForOuterCircle || !this.activity.isContactObservable.get()) {
                        if (showForBbmContact || this.activity.isContactObservable.get()) {
                            // getString throws for a missing iconUrl or name, which sends that
                            // entry to the catch.
                            this.attachmentView.addItem(new QuickAttachmentView.Item(this.activity.dataStore.getImage(attachment.getString("iconUrl")), attachment.getString("name"), new AttachmentAction(this.activity, attachment, this.activity.contactObservable.get().get(), this.activity.conversationUri)));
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
