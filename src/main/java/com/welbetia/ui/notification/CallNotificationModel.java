package com.welbetia.ui.notification;

import com.welbetia.calendar.ContactStore;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.nativeservice.ServiceMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Call notifications: the pending notifications of calls the groups model reports. It listens to the model's link from
 * the start; the notification manager reads its items when it updates the notifications, and
 * clears them when the user dismisses the notification.
 */
public final class CallNotificationModel implements BbmNotificationManager.NotificationListener, EventListener {
    /**
     * The groups model, set by the component (AppComponent.injectCallModel).
     */
    public ContactStore contactStore;

    private final List<BbmNotificationManager.NotificationItem> items = new ArrayList<>();

    public CallNotificationModel(NativeModel model) {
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
