package com.welbetia.ui.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.MainActivity;

/**
 * The pending intents notifications and call screens open: a section of the main screen, or the
 * chat the notification is about.
 */
public final class CallIntentFactory {
    private CallIntentFactory() {
    }

    /**
     * Opens the main screen on the given slide menu section (for example the chats).
     */
    public static PendingIntent createSectionIntent(Context context, int sectionId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.welbetia.ui.activities.action.SECTION_CHANGED");
        intent.putExtra("active_section", sectionId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, sectionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the chat with the given uri.
     */
    public static PendingIntent create(Context context, String conversationUri) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("conversation_uri", conversationUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode = conversationUri == null ? 0 : conversationUri.hashCode();
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
