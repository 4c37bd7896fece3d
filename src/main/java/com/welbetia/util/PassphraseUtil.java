package com.welbetia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.Toast;

import com.welbetia.calendar.Group;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.JsonRecord;
import com.welbetia.model.Message2;
import com.zennonix.app.R;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * The protected (passphrase) chats of enterprise accounts: which contacts, chats and groups are
 * protected, the policies the server settings carry, the passphrase of this device (set, locked or
 * not), and the texts and icons of protected messages. What a record says about protection is
 * read from its JSON as the core sent it.
 */
public final class PassphraseUtil {

    /** How a screen answers the protected-chat requests of a conversation. */
    public static class JoinPolicy {
        /** The other side asks for the passphrase of the chat. */
        public void onPassphraseRequested() {
        }

        /** Whether joining (a channel from an invite) is off under the policies. */
        public boolean isJoinDisabled() {
            return false;
        }

        /** Whether the protected session of the chat is active. */
        public boolean isActive() {
            return false;
        }

        /** A key exchange message arrived in the chat. */
        public void onKeyExchangeMessage(Message2 message) {
        }

        /** Whether the chat can be shared (made protected). */
        public boolean isShareable() {
            return false;
        }
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String PASSPHRASE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final int PASSPHRASE_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The passphrase set on this device, or null. */
    private static String passphrase;
    private static boolean locked;

    private PassphraseUtil() {
    }

    private static JSONObject json(JsonRecord record) {
        return record == null || record.json == null ? new JSONObject() : record.json;
    }

    // ---- The passphrase of this device

    /** Whether protected chats are available: once a passphrase is set. */
    public static boolean isEnabled() {
        return passphrase != null;
    }

    /** Whether the user is an admin, who switches the policies' view: once a passphrase is set. */
    public static boolean hasModeSwitch() {
        return isEnabled();
    }

    /** Whether the user has policies to see: an admin, or a protected feature that the server settings enforce. */
    public static boolean hasPolicies() {
        JSONObject serverSettings = com.zennonix.app.Alaska.getMainModel().serverSettings.get();
        return hasModeSwitch() || isCloudDirectory(serverSettings) || isTeamChat(serverSettings);
    }

    /** Whether protected chats are locked (the passphrase must be entered again). */
    public static boolean isLocked() {
        return passphrase != null && locked;
    }

    public static void lock() {
        if (passphrase != null) {
            locked = true;
        }
    }

    /** Takes a new random passphrase for this device, unlocked. */
    public static void refreshPassphrase() {
        passphrase = randomPassphrase();
        locked = false;
    }

    private static String randomPassphrase() {
        StringBuilder sb = new StringBuilder(PASSPHRASE_LENGTH);
        for (int i = 0; i < PASSPHRASE_LENGTH; i++) {
            sb.append(PASSPHRASE_CHARS.charAt(RANDOM.nextInt(PASSPHRASE_CHARS.length())));
        }
        return sb.toString();
    }

    /** A new random passphrase (letters and digits that can't be mistaken for each other). */
    public static String generatePassphrase(Context context) {
        return randomPassphrase();
    }

    /** A passphrase as sent in an invite link (URL-safe Base64); text that isn't Base64 is returned as is. */
    public static String decodePassphrase(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP), UTF_8);
        } catch (IllegalArgumentException e) {
            return encoded;
        }
    }

    public static boolean isValidPassphrase(String candidate) {
        return candidate != null && candidate.trim().length() >= 6;
    }

    // ---- Contacts

    public static boolean isProtected(Contact2 contact) {
        return json(contact).optBoolean("protected", false);
    }

    public static boolean isProtectedContact(DataStore dataStore, Contact2 contact) {
        return isProtected(contact);
    }

    public static boolean isUnprotected(Contact2 contact) {
        return !isProtected(contact);
    }

    public static boolean isUnprotectedAndUnlocked(Contact2 contact) {
        return !isProtected(contact) && !isLocked();
    }

    /** Whether the contact is one of the enterprise's. */
    public static boolean isEnterpriseContact(Contact2 contact) {
        return contact != null && contact.enterpriseState == TriState.YES;
    }

    /** Whether a protected chat can be started with the contact: an enterprise contact that exists. */
    public static boolean isEligible(Contact2 contact) {
        return contact != null && contact.exists == TriState.YES && isEnterpriseContact(contact);
    }

    public static boolean isAutoPassphrase(Contact2 contact) {
        return json(contact).optBoolean("autoPassphrase", false);
    }

    public static boolean isProtectedPlus(Contact2 contact) {
        return json(contact).optBoolean("protectedPlus", false);
    }

    /** Whether keys can be exchanged without asking: a protected contact with automatic passphrases. */
    public static boolean canAutoKeyExchange(DataStore dataStore, Contact2 contact) {
        return isProtected(contact) && isAutoPassphrase(contact);
    }

    /** Whether the contact has directory information (name, email, attributes). */
    public static boolean hasDirectoryInfo(Contact2 contact) {
        return json(contact).optJSONObject("directoryInfo") != null;
    }

    /** Whether the user should be asked for directory information: an enterprise contact without it. */
    public static boolean needsInfoPrompt(Contact2 contact) {
        return isEnterpriseContact(contact) && !hasDirectoryInfo(contact);
    }

    public static boolean isUnderAge(Contact2 contact) {
        return json(contact).optBoolean("underAge", false);
    }

    // ---- Chats and groups

    public static boolean isProtected(Conversation conversation) {
        return json(conversation).optBoolean("protected", false);
    }

    /** Whether the chat is protected and protected chats are locked. */
    public static boolean isLocked(Conversation conversation) {
        return isProtected(conversation) && isLocked();
    }

    public static boolean isShareDisabled(Conversation conversation) {
        return json(conversation).optBoolean("disableShare", false);
    }

    public static boolean isProtectedGroup(Group group) {
        return json(group).optBoolean("protected", false);
    }

    public static boolean isShareDisabled(Group group) {
        return json(group).optBoolean("disableShare", false);
    }

    public static boolean isScreenshotDetectable(Group group) {
        return json(group).optBoolean("screenshotDetection", false);
    }

    /** The group's passphrase, "" when it has none. */
    public static String getPassphrase(Group group) {
        return json(group).optString("passphrase", "");
    }

    public static boolean hasPassphrase(Group group) {
        return !getPassphrase(group).isEmpty();
    }

    // ---- Server settings and directory information

    public static boolean isCloudDirectory(JSONObject serverSettings) {
        return serverSettings != null && serverSettings.optBoolean("cloudDirectory", false);
    }

    public static boolean isCopyDisabled(JSONObject serverSettings) {
        return serverSettings != null && serverSettings.optBoolean("disableCopy", false);
    }

    public static boolean isMessageExpiry(JSONObject serverSettings) {
        return serverSettings != null && serverSettings.optBoolean("messageExpiry", false);
    }

    public static boolean isShopDisabled(JSONObject serverSettings) {
        return serverSettings != null && serverSettings.optBoolean("disableShop", false);
    }

    public static boolean isTeamChat(JSONObject serverSettings) {
        return serverSettings != null && serverSettings.optBoolean("teamChat", false);
    }

    public static String getName(JSONObject directoryInfo) {
        return directoryInfo == null ? "" : directoryInfo.optString("name", "");
    }

    public static String getEmail(JSONObject directoryInfo) {
        return directoryInfo == null ? "" : directoryInfo.optString("email", "");
    }

    public static String getAttributes(JSONObject directoryInfo) {
        return directoryInfo == null ? "" : directoryInfo.optString("attributes", "");
    }

    // ---- Texts, icons and dialogs

    public static String expiredText(Context context) {
        return context.getString(R.string.protected_message_expired);
    }

    public static String rejectedText(Context context) {
        return context.getString(R.string.protected_message_rejected);
    }

    /** The text shown for a key exchange message: that keys are being (or were) exchanged. */
    public static String getKeyExchangeText(Message2 message, Context context) {
        return context.getString(message != null && message.incoming
                ? R.string.protected_key_exchange_incoming : R.string.protected_key_exchange_outgoing);
    }

    /** The protected mark, sized for a text view's compound drawables; small gives the small size. */
    public static Drawable getProtectedIcon(Context context, boolean small) {
        Drawable icon = context.getResources().getDrawable(R.drawable.protected_mark);
        int size = UiUtils.dpToPx(context, small ? 16 : 24);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    /** Copies text, unless copying is off for protected chats while they are locked. */
    public static void copyToClipboard(Context context, String text) {
        if (isLocked()) {
            Toast.makeText(context, R.string.protected_copy_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        UiUtils.copyToClipboard(context, ClipData.newPlainText("text", text));
    }

    /** Tells that feature is off for enterprise accounts. */
    public static void showEnterpriseDialog(Activity activity, DataStore.Feature feature) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.protected_feature_disabled, feature.name()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---- group invitations and group targets

    /** Whether joining the group of this invitation takes the group's passphrase. */
    public static boolean isPassphraseProtected(com.welbetia.calendar.GroupInvite invite) {
        return json(invite).optBoolean("passphraseProtected", false);
    }

    /** Whether accepting the invitation takes an answer: the passphrase or a security answer. */
    public static boolean requiresPassphrase(com.welbetia.calendar.GroupInvite invite) {
        return isPassphraseProtected(invite) || (invite != null && !invite.securityQuestion.isEmpty());
    }

    /** Whether a passphrase with the contact is in place: the user's key exchange session with it is active. */
    public static boolean isAvailable(Contact2 contact) {
        return contact != null && isSessionActive(getKeyExchangeRecord(contact.uri));
    }
    // ---- Key exchanges of protected chats (the conversation screen)

    /** Passphrases the user entered, by contact uri or key exchange id, until the exchange uses them. */
    private static final java.util.Map<String, String> enteredPassphrases = new java.util.HashMap<String, String>();

    /** Whether the key exchange session is active: the keys were exchanged. */
    public static boolean isSessionActive(com.welbetia.model.KeyExchangeRecord record) {
        return record != null && record.exists == TriState.YES
                && "Active".equals(json(record).optString("status", ""));
    }

    /** The key exchange failed. */
    public static boolean isFailed(com.welbetia.model.KeyExchangeRecord record) {
        return record != null && record.state == com.welbetia.model.KeyExchangeRecord.Status.Failed;
    }

    /** A session that exists but is not active yet. */
    public static boolean isSessionPending(com.welbetia.model.KeyExchangeRecord record) {
        return record != null && record.exists == TriState.YES && !isSessionActive(record);
    }

    /** A pending session that waits for the user's passphrase. */
    public static boolean requiresPassphrase(com.welbetia.model.KeyExchangeRecord record) {
        return isSessionPending(record) && json(record).optBoolean("passphraseRequired", false);
    }

    /** The contact's key exchange is pending: it has not joined the protected chat yet. */
    public static boolean isContactPending(Contact2 contact) {
        return json(contact).optBoolean("keyExchangePending", false);
    }

    /** A profile left behind by a user who is gone. */
    public static boolean isShellProfile(Contact2 contact) {
        return json(contact).optBoolean("shellProfile", false);
    }

    /** Whether the contact's devices can do end-to-end encryption. */
    public static boolean supportsEndToEnd(Contact2 contact) {
        return isProtectedPlus(contact) || json(contact).optBoolean("endToEnd", false);
    }

    /** A protected chat (a key exchange) can be shared with the contact: protection is set up here and the contact is eligible and protected. */
    public static boolean isShareable(DataStore dataStore, Contact2 contact) {
        return isEnabled() && isEligible(contact) && isProtected(contact);
    }

    /** The share prompt may be answered by blocking: a shareable contact that is not pending already. */
    public static boolean isBlockable(DataStore dataStore, Contact2 contact) {
        return isShareable(dataStore, contact) && !isContactPending(contact);
    }

    public static boolean isGroup(Conversation conversation) {
        return conversation != null && conversation.isGroup;
    }

    public static boolean isBroadcast(Conversation conversation) {
        return conversation != null && conversation.isBroadcast;
    }

    /** Where the share prompts shown are remembered. */
    public static android.content.SharedPreferences fromContext(Context context) {
        return context.getSharedPreferences("protected_prompts", Context.MODE_PRIVATE);
    }

    public static void setPromptShown(String contactUri, android.content.SharedPreferences preferences, boolean shown) {
        preferences.edit().putBoolean("prompt_shown_" + contactUri, shown).apply();
    }

    public static void saveForContact(String contactUri, String enteredPassphrase) {
        enteredPassphrases.put(contactUri, enteredPassphrase);
    }

    public static void saveForKeyExchange(String keyExchangeId, String enteredPassphrase) {
        enteredPassphrases.put(keyExchangeId, enteredPassphrase);
    }

    /** The passphrase entered matches the session's: protected chats are unlocked with it. */
    public static boolean unlockWithPassphrase(String expected, String entered) {
        if (expected == null || !expected.equals(entered)) {
            return false;
        }
        passphrase = entered;
        locked = false;
        return true;
    }

    public static void showMessageDialog(Activity activity, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Whether a user's protected (directory) info locks the profile: once the enterprise
     * manages it, its name and description are not edited in the app.
     */
    public static boolean isLocked(JSONObject protectedInfo) {
        return protectedInfo != null && protectedInfo.length() > 0;
    }
    /**
     * A private chat with a protected contact cannot go on while protected chats are locked on
     * this device: it ends.
     */
    public static boolean shouldEndChat(DataStore dataStore, Contact2 contact) {
        return isProtected(contact) && isLocked();
    }

    /**
     * The key exchange a message carries (its JSON): it exists once parsed; text that is no key
     * exchange gives one that does not exist.
     */
    public static com.welbetia.model.KeyExchangeRecord parseKeyExchange(String json) {
        com.welbetia.model.KeyExchangeRecord record = new com.welbetia.model.KeyExchangeRecord();
        try {
            record.parse(new JSONObject(json));
        } catch (org.json.JSONException e) {
            record.exists = TriState.NO;
            record.exists = TriState.NO;
        }
        return record;
    }

    /** A contact whose profile lives in the enterprise's locker (its directory): the header marks it. */
    public static boolean isLockerContact(Contact2 contact) {
        return json(contact).optBoolean("locker", false);
    }
    // ---- Protected updates in the feed: the sender stays hidden

    /** The name a protected update shows instead of its sender's. */
    public static String getName(Context context, String protectedId) {
        return context.getString(R.string.protected_update_name);
    }

    /** The picture a protected update shows instead of its sender's avatar. */
    public static Drawable getAvatar(Context context, String protectedId) {
        return context.getResources().getDrawable(R.drawable.ic_protected);
    }

    public static String getMessage(Context context, String protectedId) {
        return context.getString(R.string.protected_update_message);
    }

    public static String getSubtitle(Context context, String protectedId) {
        return context.getString(R.string.protected_update_subtitle);
    }

    // ---- Key exchanges of protected chats

    /** The chat line of a key exchange message: the contact's, or the user's own. */
    public static String keyExchangeText(Message2 message, Context context) {
        return context.getString(message != null && message.incoming
                ? R.string.key_exchange_incoming : R.string.key_exchange_outgoing);
    }

    /**
     * The key exchange with the sender as the store holds it; an empty record (nothing flagged)
     * when there is none.
     */
    public static com.welbetia.model.KeyExchangeRecord getKeyExchangeRecord(String senderUri) {
        DataStore store = DataStore.getRunning();
        if (store != null && senderUri != null) {
            for (com.welbetia.model.KeyExchangeRecord record : store.getKeyExchangeRecords().get()) {
                if (senderUri.equals(record.contactUri)) {
                    return record;
                }
            }
        }
        return new com.welbetia.model.KeyExchangeRecord();
    }

    /**
     * Shows where the message of this key ("conversationUri|messageId") stands: the status screen
     * of a message of a chat with several users (the only chats whose menu offers it), which names
     * each recipient and the message's delivery state with each.
     */
    public static void showMessageStatus(Activity activity, String messageKey) {
        int separator = messageKey == null ? -1 : messageKey.lastIndexOf('|');
        if (separator < 0) {
            return;
        }
        activity.startActivity(new android.content.Intent(activity, com.welbetia.ui.activities.ConferenceMessageStatusActivity.class)
                .putExtra("com.welbetia.ui.healthcare.MESSAGE_ID", Long.parseLong(messageKey.substring(separator + 1)))
                .putExtra("com.welbetia.ui.healthcare.CONVERSATION_URI", messageKey.substring(0, separator)));
    }
    // the protected mark beside a protected group's name

    /**
     * Puts the protected mark after the text of a protected group's name.
     */
    public static void decorate(Context context, android.widget.TextView nameView) {
        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_protected, 0);
        nameView.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.protected_mark_padding));
    }

    /**
     * Turns the mark on a name over: a screen calls it each time the group's passphrase comes or
     * goes.
     */
    public static void updateIndicator(Activity activity, android.widget.TextView nameView) {
        if (nameView.getCompoundDrawables()[2] == null) {
            decorate(activity, nameView);
        } else {
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * The text of a protected profile update: its text (HTML-escaped) once the passphrase is
     * unlocked, else, or when it has none, the protected placeholder (the
     * profile's update list).
     */
    public static String formatProtectedUpdate(Context context, JSONObject protectedData) {
        String text = protectedData == null ? "" : protectedData.optString("text");
        if (isLocked() || text.isEmpty()) {
            return context.getString(R.string.protected_update);
        }
        return android.text.TextUtils.htmlEncode(text);
    }

    // ---- The policy screen after the organization changed the protected policy

    /** The name of the protection the state is about: Protected, or Protected Plus. */
    public static String getPolicyTitle(Context context, DataStore.ProtectedState state) {
        boolean plus = state == DataStore.ProtectedState.PROTECTED_PLUS
                || state == DataStore.ProtectedState.PROTECTED_PLUS_ENABLED
                || state == DataStore.ProtectedState.PROTECTED_PLUS_DISABLED;
        return context.getString(plus ? R.string.policy_protected_plus_title : R.string.policy_protected_title);
    }

    /** What changed: the protection was turned on, off, or its policy changed. */
    public static String getPolicyMessage(Context context, DataStore.ProtectedState state) {
        String title = getPolicyTitle(context, state);
        if (state == DataStore.ProtectedState.PROTECTED_ENABLED || state == DataStore.ProtectedState.PROTECTED_PLUS_ENABLED) {
            return context.getString(R.string.policy_enabled_message, title);
        }
        if (state == DataStore.ProtectedState.PROTECTED_DISABLED || state == DataStore.ProtectedState.PROTECTED_PLUS_DISABLED) {
            return context.getString(R.string.policy_disabled_message, title);
        }
        return context.getString(R.string.policy_changed_message, title);
    }

    /** Whether the user's directory entry comes from the organization's Active Directory. */
    public static boolean isActiveDirectory(JSONObject directoryInfo) {
        return directoryInfo != null && directoryInfo.optBoolean("activeDirectory", false);
    }

    /**
     * The user opened a message (e.g. looked at a channel picture): the core is told, by the
     * message's key "conversationUri|messageId".
     */
    public static void handleMessageOpened(Context context, String messageKey) {
        int separator = messageKey == null ? -1 : messageKey.lastIndexOf('|');
        DataStore store = DataStore.getRunning();
        if (separator < 0 || store == null) {
            return;
        }
        java.util.List<JSONObject> elements = new java.util.ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject()
                    .put("conversationUri", messageKey.substring(0, separator))
                    .put("messageId", messageKey.substring(separator + 1))
                    .put("opened", true));
        } catch (org.json.JSONException e) {
            return;
        }
        store.send(DataStore.Requests.listChange(elements, "message"));
    }

    /**
     * Starts the passphrase screen before a chat of this type can start (the protected state
     * screen, told the chat type).
     */
    public static void startPassphraseFlow(Activity activity, DataStore.ChatType chatType) {
        android.content.Intent intent = new android.content.Intent();
        intent.setClassName(activity, "com.welbetia.ui.activities.ProtectedStateActivity");
        intent.putExtra("chatType", chatType == null ? "" : chatType.name());
        activity.startActivity(intent);
    }

    // ---- the "find coworkers" row of the contact lists

    /** The uri of the placeholder row that opens the cloud directory search. */
    private static final String CLOUD_ITEM_URI = "select_contact_activity_find_more_cloud_ds_user_uri";

    /** The placeholder row that opens the cloud directory search (find coworkers). */
    public static com.zennonix.app.PYK.ContactItem createCloudItem() {
        Contact2 placeholder = new Contact2();
        placeholder.uri = CLOUD_ITEM_URI;
        return new com.zennonix.app.PYK.ContactItem(placeholder);
    }

    public static boolean isCoworkerItem(com.zennonix.app.PYK.ContactItem item) {
        return item != null && item.contact != null && CLOUD_ITEM_URI.equals(item.contact.uri);
    }

    // ---- the voice command's protected send

    /** This device's passphrase; empty while none is set up. */
    public static String getPassphrase(Context context) {
        return passphrase == null ? "" : passphrase;
    }

    /**
     * Asks the core to start the key exchange that protects the chat with the user, with the
     * passphrase; auto marks an exchange the app started itself.
     */
    public static void startKeyExchange(String userUri, String passphrase, boolean auto) {
        JSONObject element = new JSONObject();
        try {
            element.put("contactUri", userUri).put("passphrase", passphrase == null ? "" : passphrase)
                    .put("auto", auto).put("state", "Progressing");
        } catch (org.json.JSONException e) {
            // fixed names never fail
        }
        com.zennonix.app.Alaska.getMainModel().send(
                DataStore.AppRequestFactory.listAdd(java.util.Collections.singletonList(element), "keyExchange"));
    }
}
