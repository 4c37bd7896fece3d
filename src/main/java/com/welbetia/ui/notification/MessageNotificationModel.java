package com.welbetia.ui.notification;

import com.welbetia.nativeservice.NativeModel;
import com.zennonix.app.Alaska;

import org.json.JSONObject;

/**
 * Message notifications: a message another user sent into a chat the user does not have open is
 * pending until the user sees it or the chat is marked read; the notification names its sender and
 * shows its text, and opens the chat.
 */
public final class MessageNotificationModel extends NotificationModel {

    public MessageNotificationModel(NativeModel model) {
        super(model);
    }

    @Override
    protected void onElement(String event, String type, JSONObject element) {
        String conversationUri = element.optString("conversationUri");
        if ("listAdd".equals(event) && "message".equals(type) && element.optBoolean("incoming")
                && !conversationUri.equals(Alaska.getNotificationManager().activeConversation)
                && Alaska.getSettings().areNotificationsEnabled()) {
            if (conversationUri.equals(Alaska.getMainModel().privateChatManager.conversationUri.get())) {
                // the private chat's messages have its own notice, which opens the private chat
                Alaska.getNotificationManager().postPrivateChatMessage(conversationUri, null, true);
                return;
            }
            add(conversationUri, element.optString("senderUri"), element.optString("content"), 4,
                    CallIntentFactory.create(Alaska.getInstance(), conversationUri));
        } else if ("conversation".equals(type) && element.has("unreadCount") && element.optInt("unreadCount") == 0) {
            // the chat was marked read (as a reply from the notice does): its notices go
            remove(conversationUri);
        }
    }
}
