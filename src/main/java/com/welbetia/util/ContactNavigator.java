package com.welbetia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.welbetia.conversation.format.MessageFormatter;

import java.util.HashMap;

/**
 * Opens the screens of a contact: a chat with them (by uri or PIN), their profile, the screen that
 * starts a new chat, and what a contact picker returned.
 */
public final class ContactNavigator {

    private static final String TAG = "ContactNavigator";
    private static final String ACTIVITIES = "com.welbetia.ui.activities.";

    /** The kind of chat opened. */
    public enum ChatType {
        TEXT,
        VOICE,
        VIDEO
    }

    private ContactNavigator() {
    }

    private static void open(Context context, String activity, Intent extras) {
        Intent intent = new Intent(extras);
        intent.setClassName(context, ACTIVITIES + activity);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No screen " + activity, e);
        }
    }

    // ---- Chats

    /** Opens the chat with the contact (or the conversation) uri. */
    public static void openChat(Context context, String uri) {
        openChat(context, uri, ChatType.TEXT, null);
    }

    private static void openChat(final Context context, String uri, final ChatType type, final HashMap<String, String> extras) {
        if (TextUtils.isEmpty(uri) || uri.startsWith("bbmpim://conversation/")) {
            showChat(context, uri, type, extras);
            return;
        }
        // a contact's uri, or a PIN: the conversation with them, found or made, as
        // MainActivity.startChatWithPinAndUpload finds it
        final ListenableFuture<String> conversation = uri.contains(":")
                ? MessageFormatter.getOrCreateConversation(uri) : MessageFormatter.createConversation(uri, 0, false, null);
        conversation.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    showChat(context, conversation.get(), type, extras);
                } catch (Exception e) {
                    Log.w(TAG, "No conversation", e);
                }
            }
        }, MoreExecutors.directExecutor());
    }

    /** Opens the conversation's chat, as MainActivity.openConversation does. */
    private static void showChat(Context context, String uri, ChatType type, HashMap<String, String> extras) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        Intent intent = new Intent().putExtra("conversation_uri", uri).putExtra("chatType", type.name());
        if (extras != null) {
            for (java.util.Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        open(context, "ConversationActivity", intent);
    }

    /** Opens the chat with uri as a chat of type (a voice or video chat starts in it). */
    public static void openChat(Context context, String uri, String a, String b, String c, String d, String e, String f,
                                int flags, ChatType type) {
        openChat(context, uri, type, null);
    }

    /** Opens the chat with uri; the partner app's values go along as extras. */
    public static void openChatWithUri(Context context, String uri, String a, String b, String c, String d,
                                       HashMap<String, String> tpaValues, String e, int flags) {
        openChat(context, uri, ChatType.TEXT, tpaValues);
    }

    /** Opens the chat with the contact of pin (the registration id, when known, is passed along). */
    public static void openChatWithPin(Context context, String pin, long regId) {
        openChatWithPin(context, pin, regId, null, null, null, false, null, 0);
    }

    public static void openChatWithPin(Context context, String pin, long regId, String a, String b,
                                       HashMap<String, String> tpaValues, boolean x, String c, int flags) {
        HashMap<String, String> extras = tpaValues == null ? new HashMap<String, String>() : new HashMap<String, String>(tpaValues);
        if (regId != 0L) {
            extras.put("regId", String.valueOf(regId));
        }
        openChat(context, pin, ChatType.TEXT, extras);
    }

    /** Opens the chat with conversation uri with a file to send in it. */
    public static void shareFile(String conversationUri, Context context, Uri file, String text, int flags) throws java.io.IOException {
        if (TextUtils.isEmpty(conversationUri) || file == null) {
            return;
        }
        Intent intent = new Intent().putExtra("conversation_uri", conversationUri).putExtra("allFilesPath", file.toString());
        if (text != null) {
            intent.putExtra("sharedText", text);
        }
        open(context, "PrivateConversationActivity", intent);
    }

    // ---- Profiles and starting chats

    /** Opens the profile of the contact with uri (or PIN). */
    public static void openProfile(Context context, String uri) {
        if (!TextUtils.isEmpty(uri)) {
            open(context, "ViewProfileActivity", new Intent().putExtra("user_uri", uri));
        }
    }

    /** Opens the screen that starts a new chat. */
    public static void startNewChat(Context context) {
        // MainActivity.onActivityResult takes its result (request 1): the typed PIN
        ((Activity) context).startActivityForResult(new Intent().setClassName(context, ACTIVITIES + "StartChatActivity"), 1);
    }

    // ---- Results of the pickers

    /** Opens the chat with the contact a picker returned (its "user_uri" or "conversation_uri"). */
    public static void handleResult(Context context, Intent data) {
        if (data == null) {
            return;
        }
        String uri = data.getStringExtra("conversation_uri");
        if (TextUtils.isEmpty(uri)) {
            uri = data.getStringExtra("user_uri");
        }
        java.util.ArrayList<String> pins = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");
        if (TextUtils.isEmpty(uri) && pins != null && !pins.isEmpty()) {
            uri = pins.get(0);
        }
        openChat(context, uri);
    }

    /**
     * Opens the chat with a phone contact's PIN (contactId is the phone contact's id, which the
     * chat doesn't need).
     */
    public static void startPinChat(android.support.v4.app.FragmentActivity activity, String pin, long contactId) {
        openChatWithPin(activity, pin, 0L);
    }
}
