package com.welbetia.ui.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Contact2;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.receiver.NotificationActionReceiver;
import com.zennonix.app.Alaska;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * What the message, chat and call notification models share: the pending notifications, each made
 * from an event of the model it listens to (a message, an invitation, a call), about something (a
 * conversation, an invitation, a caller) and from a user. A new or dropped item shows the
 * notifications again; the notification manager clears them all when the user dismisses the
 * notification or opens a chat, and the items about a conversation when it was seen.
 */
public abstract class NotificationModel implements BbmNotificationManager.NotificationListener, EventListener {

    /** A pending notification: its title is the name of the user it is from, as the core has it now. */
    static final class Item implements BbmNotificationManager.NotificationItem {
        final String key;
        private final Contact2 from;
        private final String text;
        private final int type;
        private final Long timestamp;
        private final PendingIntent intent;

        Item(String key, Contact2 from, String text, int type, long timestamp, PendingIntent intent) {
            this.key = key;
            this.from = from;
            this.text = text;
            this.type = type;
            this.timestamp = timestamp;
            this.intent = intent;
        }

        @Override
        public Long getTimestamp() {
            return timestamp;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public Bitmap getLargeIcon() {
            return null;
        }

        @Override
        public int getSmallIcon() {
            return -1;
        }

        @Override
        public PendingIntent getContentIntent() {
            return intent;
        }

        /** The reply typed into the notification goes to NotificationActionReceiver, for the conversation. */
        @Override
        public PendingIntent getReplyIntent() {
            Intent reply = new Intent(Alaska.getInstance(), NotificationActionReceiver.class).putExtra("conversation_uri", key);
            reply.setData(Uri.fromParts("conversation", key, null));
            return PendingIntent.getBroadcast(Alaska.getInstance(), 0, reply, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Override
        public Alert getAlert() {
            return null;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public String getTitle() {
            return MessageFormatter.rawDisplayName(from);
        }
    }

    private final List<Item> items = new ArrayList<Item>();
    /** Each item gets a later time than the one before. */
    private long lastTimestamp;

    protected NotificationModel(NativeModel model) {
        model.addListener(this);
    }

    @Override
    public synchronized Collection<BbmNotificationManager.NotificationItem> getItems() {
        return new ArrayList<BbmNotificationManager.NotificationItem>(items);
    }

    /**
     * The conversation was seen or cleared: its items go.
     */
    @Override
    public void onConversationChanged(String pin) {
        remove(pin);
    }

    /**
     * The items are made from the events as they arrive: there is nothing to read again.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public synchronized void onDeleted() {
        items.clear();
    }

    /**
     * Each element of a list event goes to onElement; a change of a user shows the notifications
     * again while there are items, so they name the user as the core has the user now.
     */
    @Override
    public void onEvent(ServiceMessage message) {
        String type = message.data.optString("type");
        JSONArray elements = message.data.optJSONArray("elements");
        if ("user".equals(type)) {
            if (!getItems().isEmpty()) {
                update();
            }
        } else if (elements != null) {
            for (int i = 0; i < elements.length(); i++) {
                JSONObject element = elements.optJSONObject(i);
                if (element != null) {
                    onElement(message.type, type, element);
                }
            }
        }
    }

    /**
     * One element of a list event (listAdd, listChange, listRemove) of the model.
     */
    protected void onElement(String event, String type, JSONObject element) {
    }

    /**
     * A new pending notification about key, from the user with this uri.
     */
    protected final void add(String key, String fromUri, String text, int type, PendingIntent intent) {
        synchronized (this) {
            lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            items.add(new Item(key, Alaska.getMainModel().getContact(fromUri), text, type, lastTimestamp, intent));
        }
        update();
    }

    /**
     * The items about key go.
     */
    protected final void remove(String key) {
        boolean removed = false;
        synchronized (this) {
            for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
                if (it.next().key.equals(key)) {
                    it.remove();
                    removed = true;
                }
            }
        }
        if (removed) {
            update();
        }
    }

    private static void update() {
        Alaska.getNotificationManager().notifyAccountUpdate();
    }
}
