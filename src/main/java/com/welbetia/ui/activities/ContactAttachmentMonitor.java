/*
 * Fills the quick attachment panel with one item per partner app invite once the invite query has
 * finished, returning false while the query is pending. Tapping an item registers an observable
 * value with the main native model and sends a partner token request. It then runs a task that
 * waits for the token to arrive in that value. When the token arrives, the task posts a message
 * through the activity's handler whose obj is a map of launch parameters for the partner app.
 */
package com.welbetia.ui.activities;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.zennonix.app.Alaska;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.model.PartnerApp;
import com.welbetia.ui.views.QuickAttachmentView;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.ObservableValue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ContactAttachmentMonitor extends TaskRunner {
    final ConversationActivity activity;
    final QuickAttachmentView attachmentView;
    final Contact2 contact;

    ContactAttachmentMonitor(ConversationActivity conversationActivity, QuickAttachmentView quickAttachmentView, Contact2 contact) {
        super();
        this.activity = conversationActivity;
        this.attachmentView = quickAttachmentView;
        this.contact = contact;
    }

    @Override
    protected final boolean runUntilTrue() throws TaskException {
        boolean result;
        QueryResult<PartnerApp> appInvites = this.activity.dataStore.queryAppInvites();
        if (appInvites.isPending()) {
            result = false;
        } else {
            // A finished but empty result adds nothing and still returns true.
            if (appInvites.get().size() > 0) {
                for (final PartnerApp partnerApp : appInvites.get()) {
                    // Each item's icon is an observable image fetched from the app's icon URL.
                    this.attachmentView.addItem(new QuickAttachmentView.Item(this.activity.dataStore.getObservableImage(partnerApp.iconUrl, false), partnerApp.name, new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // Starts as an empty string, which the waiting task below treats as no
                            // token yet.
                            final ObservableValue observableValue = new ObservableValue("");
                            Alaska.getMainNativeModel().addListener(AlertUtils.wrap(observableValue));
                            String uuid = UUID.randomUUID().toString();
                            // Each tap sends its own request with a fresh random UUID as its
                            // cookie.
                            ContactAttachmentMonitor.this.activity.dataStore.send(AppRequestFactory.partnerTokenRequest(partnerApp.appId).cookie(uuid));
                            TaskRunner.run(new Task2() {
                                @Override
                                public final boolean run() throws TaskException {
                                    String token = (String) observableValue.get();
                                    // Returning false means the token has not arrived yet; the map
                                    // is built only once the token is non-empty.
                                    if (TextUtils.isEmpty(token)) {
                                        return false;
                                    }
                                    // The message is obtained from the activity's handler and is
                                    // sent back through that same handler.
                                    Message tpaMessage = ContactAttachmentMonitor.this.activity.handler.obtainMessage();
                                    Map params = new HashMap();
                                    params.put("invokeUrl", partnerApp.invokeUrl);
                                    params.put("senderId", Long.toString(ContactAttachmentMonitor.this.contact.userId));
                                    // receiverId is added only when the contact value
                                    // isPresent(). invokeUrl, senderId, displayName and installUrl
                                    // are put on every send.
                                    if (ContactAttachmentMonitor.this.activity.contactObservable.get().isPresent()) {
                                        params.put("receiverId", Long.toString(ContactAttachmentMonitor.this.activity.contactObservable.get().get().userId));
                                    }
                                    // The task waits for a non-empty token even when the app does
                                    // not require one; in that case the token is simply left out
                                    // of the map.
                                    if (partnerApp.requiresToken) {
                                        params.put("token", token);
                                    }
                                    params.put("displayName", partnerApp.name);
                                    params.put("installUrl", partnerApp.installUrl);
                                    tpaMessage.obj = params;
                                    ContactAttachmentMonitor.this.activity.handler.sendMessage(tpaMessage);
                                    return true;
                                }
                            });
                        }
                    }));
                }
            }
            result = true;
        }
        return result;
    }
}
