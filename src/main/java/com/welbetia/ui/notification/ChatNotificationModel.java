package com.welbetia.ui.notification;

import com.welbetia.model.DataStore;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.nativeservice.ServiceMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Chat notifications: the pending notifications of new chats and chat invitations the main model reports. It listens to the model's link from
 * the start; the notification manager reads its items when it updates the notifications, and
 * clears them when the user dismisses the notification.
 */
public final class ChatNotificationModel implements BbmNotificationManager.NotificationListener, EventListener {
    /**
     * The main model, set by the component (AppComponent.injectChatModel).
     */
    public DataStore dataStore;

    private final List<BbmNotificationManager.NotificationItem> items = new ArrayList<>();

    public ChatNotificationModel(NativeModel model) {
        model.addListener(this);
    }

    @Override
    public synchronized Collection<BbmNotificationManager.NotificationItem> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public void onConversationChanged(String pin) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public synchronized void onDeleted() {
        items.clear();
    }

    @Override
    public void onEvent(ServiceMessage message) {
    }

    @Override
    public void onResync() {
    }
}
