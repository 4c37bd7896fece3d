/*
 * Carries shared content into a chat in two steps. getShareType and getShareData read a share type
 * and its payload from a Bundle. The sendTo methods then build an Intent for the one-to-one or
 * group chat screen, and putShareExtras turns the payload into the extra that screen expects. A
 * chat screen is started only when putShareExtras accepts the type and data. For a contact, it
 * starts only after the conversation URI has been resolved asynchronously. showConfirmationDialog
 * is a separate helper for asking before a forward.
 */
package com.welbetia.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.zennonix.app.R;
import com.zennonix.app.PYK.ContactItem;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.GroupConversationActivity;
import com.welbetia.ui.dialogs.InfoDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands what another app (or a forward) shares to a chat: the chat screen opens with the shared
 * text, file or pictures as its extras and sends them the way it sends its own.
 * Share types: 100 text, 111 html text, 101 forwarded message, 102 forwarded large message,
 * 110 pictures, 200 a file.
 */
public final class ShareLauncher {

    /**
     * These keys hold the share type and its payload in the Bundle. Each type reads exactly one of
     * the three payload keys.
     */
    private static final String ARG_SHARE_TYPE = "com.welbetia.shareframework.shareType";
    private static final String ARG_SHARED_TEXT = "com.welbetia.shareframework.sharedText";
    private static final String ARG_SHARED_FILE = "com.welbetia.shareframework.sharedFile";
    private static final String ARG_IMAGE_URIS = "com.welbetia.shareframework.imageUris";

    private ShareLauncher() {
    }

    public static int getShareType(Bundle args) {
        // A missing Bundle or a missing key gives -1, which no case in getShareData or
        // putShareExtras matches, so it yields null or false.
        return args == null ? -1 : args.getInt(ARG_SHARE_TYPE, -1);
    }

    /**
     * What is shared: the text (String), the file (Uri) or the pictures (ArrayList of Uri); null
     * when nothing valid is.
     */
    public static Object getShareData(Bundle args) {
        switch (getShareType(args)) {
            // All four text-like types read the same String key. For example, type 101 returns the
            // forwarded message text stored under ARG_SHARED_TEXT.
            case 100:
            case 111:
            case 101:
            case 102:
                return args.getString(ARG_SHARED_TEXT);
            case 200:
                return args.getParcelable(ARG_SHARED_FILE);
            case 110:
                return args.getParcelableArrayList(ARG_IMAGE_URIS);
            default:
                return null;
        }
    }

    public static void sendToConversation(Activity activity, int shareType, Object shareData, Conversation conversation) {
        Intent intent = new Intent(activity, ConversationActivity.class).putExtra("conversation_uri", conversation.uri);
        // If the data is null or the type is unknown, putShareExtras returns false and no screen
        // is started.
        if (putShareExtras(activity, intent, shareType, shareData)) {
            activity.startActivity(intent);
        }
    }

    /**
     * To the one-to-one chat with the contact; without one yet, the chat with the contact is
     * started and gets the share.
     */
    public static void sendToContact(final Activity activity, int shareType, Object shareData, ContactItem contact) {
        Contact2 user = contact.contact;
        // A contact item without a Contact2 has no URI to find a conversation for, so the share is
        // dropped silently.
        if (user == null) {
            return;
        }
        final Intent intent = new Intent(activity, ConversationActivity.class);
        // The extras go onto the Intent before the lookup, and only the conversation URI is added
        // once the future completes.
        if (putShareExtras(activity, intent, shareType, shareData)) {
            // Like ContactNavigator, the conversation with the contact is found or made, then opened.
            final ListenableFuture<String> conversation = MessageFormatter.getOrCreateConversation(user.uri);
            conversation.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get() does not block here because the listener runs only after the
                        // future is done. If the lookup failed, get() throws, the failure is
                        // logged, and no chat opens.
                        activity.startActivity(intent.putExtra("conversation_uri", conversation.get()));
                    } catch (Exception e) {
                        Log.w("ShareLauncher", "No conversation", e);
                    }
                }
            }, MoreExecutors.directExecutor());
        }
    }

    public static void sendToGroup(Activity activity, int shareType, Object shareData, String groupUri,
            String groupConversationUri) {
        // The group screen takes both the group URI and its conversation URI as separate extras.
        Intent intent = new Intent(activity, GroupConversationActivity.class)
                .putExtra("groupUri", groupUri)
                .putExtra("groupConversationUri", groupConversationUri);
        if (putShareExtras(activity, intent, shareType, shareData)) {
            activity.startActivity(intent);
        }
    }

    /**
     * Asks to confirm a forward; the listener hears the positive answer.
     */
    public static InfoDialog showConfirmationDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        InfoDialog dialog = InfoDialog.newInstance(true).setFirstInfoText(message).setPositiveTextRes(R.string.ok)
                .setNegativeTextRes(R.string.cancel);
        // Only the positive button gets a listener here, so cancelling just closes the dialog.
        dialog.positiveListener = listener;
        // The dialog is shown only for a FragmentActivity. Any other context gets the dialog back
        // unshown.
        if (context instanceof FragmentActivity) {
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "share_confirmation");
        }
        return dialog;
    }

    private static boolean putShareExtras(Context context, Intent intent, int shareType, Object shareData) {
        if (shareData == null) {
            return false;
        }
        switch (shareType) {
            case 100:
            case 111:
                // Types 100 and 111 both end up as plain "sharedText", so the chat screen cannot
                // tell HTML text from plain text.
                intent.putExtra("sharedText", (String) shareData);
                return true;
            case 101:
                intent.putExtra("forwardMessageToConversation", (String) shareData);
                return true;
            case 102:
                intent.putExtra("forwardLargeMessageToConversation", (String) shareData);
                return true;
            case 200:
                Uri file = shareData instanceof Uri ? (Uri) shareData : Uri.parse(String.valueOf(shareData));
                intent.putExtra("allFilesPath", FileUtils.getPath(context, file));
                return true;
            case 110:
                List<String> paths = new ArrayList<String>();
                // Entries that are not Parcelable are skipped. An empty list still yields an empty
                // path array and returns true.
                for (Object image : (List<?>) shareData) {
                    if (image instanceof Parcelable) {
                        paths.add(FileUtils.getPath(context, (Uri) image));
                    }
                }
                intent.putExtra("image_path_upload_list", paths.toArray(new String[paths.size()]));
                return true;
            default:
                return false;
        }
    }
}
