package com.welbetia.ui.notification;

import com.welbetia.model.DataStore;
import com.welbetia.nativeservice.NativeModel;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;

import org.json.JSONObject;

/**
 * Chat notifications: an invitation another user sent to chat (to become a contact) is pending
 * until it is answered; the notification names its sender and shows its message, and opens the
 * invitations.
 */
public final class ChatNotificationModel extends NotificationModel {
    /**
     * The main model, set by the component (AppComponent.injectChatModel).
     */
    public DataStore dataStore;

    public ChatNotificationModel(NativeModel model) {
        super(model);
    }

    @Override
    protected void onElement(String event, String type, JSONObject element) {
        if (!"pendingContact".equals(type)) {
            return;
        }
        String id = element.optString("id");
        if ("listAdd".equals(event) && element.optBoolean("incoming")) {
            add(id, element.optString("senderUri"), element.optString("message"), 2,
                    CallIntentFactory.createSectionIntent(Alaska.getInstance(), R.id.slide_menu_item_main_invites));
        } else if ("listRemove".equals(event)) {
            remove(id);
        }
    }
}
