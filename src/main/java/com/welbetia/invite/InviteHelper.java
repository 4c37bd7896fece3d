package com.welbetia.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.PYK.LocalContact;
import com.zennonix.app.PYK.SuggestedContact;
import com.zennonix.app.R;
import com.welbetia.async.Task2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.core.ContactUpdate;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;
import com.welbetia.ui.activities.CaptureBarcodeActivity;
import com.welbetia.ui.activities.InviteActivity;
import com.welbetia.ui.activities.SelectContactActivity;
import com.welbetia.ui.activities.TapToInviteActivity;
import com.welbetia.ui.activities.VanityPinRequest;
import com.welbetia.ui.dialogs.OptionsDialog;
import com.welbetia.util.UiUtils;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Sends invitations (by PIN, e-mail, SMS, barcode and NFC), opens the screens that collect them,
 * handles what those screens return, and tells PINs, custom (vanity) PINs and channel ids apart.
 * Invitations to a user go to the core as new elements of the "pendingContact" list, invitations
 * to a group as new members of the "groupMember" list of the groups core.
 */
public final class InviteHelper {

    /**
     * Told when an invite flow that was started from a link has ended.
     */
    public interface Callback {
        void onFinished();
    }

    /** A standard PIN: eight hexadecimal digits. */
    private static final Pattern PIN = Pattern.compile("[0-9a-f]{8}", Pattern.CASE_INSENSITIVE);
    /** A custom PIN: 3 to 20 letters and digits. */
    private static final Pattern VANITY_PIN = Pattern.compile("[a-z0-9]{3,20}", Pattern.CASE_INSENSITIVE);
    /** A channel id: C followed by eight hexadecimal digits. */
    private static final Pattern CHANNEL_ID = Pattern.compile("c[0-9a-f]{8}", Pattern.CASE_INSENSITIVE);
    private static final String GROUP_LINK = "group/";

    private static InviteHelper instance;

    public final Context context;

    private InviteHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized InviteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new InviteHelper(context);
        }
        return instance;
    }

    // ---- what a text is ----

    public static boolean isStandardPin(String text) {
        return text != null && PIN.matcher(text).matches();
    }

    public static boolean isPin(String text) {
        return text != null && isStandardPin(text.trim());
    }

    /**
     * A custom PIN is a run of 3 to 20 letters and digits that is not a standard PIN.
     */
    public static boolean isVanityPin(String text) {
        return text != null && VANITY_PIN.matcher(text).matches() && !isStandardPin(text);
    }

    public static boolean isVanityPinCandidate(String text) {
        return text != null && isVanityPin(text.trim());
    }

    /**
     * A PIN in either form: standard or custom.
     */
    public static boolean isValidPin(String text) {
        return isPin(text) || isVanityPinCandidate(text);
    }

    /**
     * The last segment of a PIN link, which may carry a query or fragment after the PIN.
     */
    public static boolean isValidPinUrl(String text) {
        if (text == null) {
            return false;
        }
        int end = text.length();
        int query = text.indexOf('?');
        int fragment = text.indexOf('#');
        if (query >= 0) {
            end = Math.min(end, query);
        }
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        return isValidPin(text.substring(0, end));
    }

    public static boolean isValidChannelId(String text) {
        return text != null && CHANNEL_ID.matcher(text.trim()).matches();
    }

    /**
     * A first tag can be invited when it is a PIN or an e-mail address.
     */
    public static boolean isInvitable(String tag) {
        return isValidPin(tag) || isEmail(tag);
    }

    private static boolean isEmail(String text) {
        return text != null && android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** A link's invite token is handled by the core when there is one. */
    public static boolean hasInviteToken(String token) {
        return !TextUtils.isEmpty(token);
    }

    /** A group link names the group by its id: letters, digits and dashes. */
    public static boolean isGroupCommand(String command) {
        return command != null && command.matches("[A-Za-z0-9\\-]+");
    }

    public static boolean isInviteDisabled(Context context) {
        return TextUtils.isEmpty(Alaska.getMainModel().getLocalPin());
    }

    public static boolean canInviteBySms(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    // ---- screens ----

    public static void showInviteOptions(final Activity activity, final List<? extends OptionsDialog.Option> options) {
        OptionsDialog.newInstance().setOptions(options).show(activity);
    }

    public static void inviteByPin(Activity activity) {
        activity.startActivity(new Intent(activity, InviteActivity.class));
    }

    public static void openInviteFlow(Activity activity, int requestCode, boolean internal) {
        Intent intent = new Intent(activity, InviteActivity.class);
        intent.putExtra("internal_build", internal);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Invites someone who isn't on the messenger yet: the given e-mail addresses get an e-mail, the given
     * phone numbers an SMS. Without addresses, the invite screen opens with the ways to invite
     * that are allowed (by PIN, e-mail, barcode).
     */
    public void open(Activity activity, boolean byPin, boolean byEmail, boolean byBarcode, String[] emails,
            List<String> phoneNumbers) {
        boolean hasEmails = emails != null && emails.length > 0;
        boolean hasNumbers = phoneNumbers != null && !phoneNumbers.isEmpty();
        if (hasEmails) {
            inviteEmails(activity, emails);
        }
        if (hasNumbers) {
            inviteBySms(activity, phoneNumbers);
        }
        if (!hasEmails && !hasNumbers && (byPin || byEmail || byBarcode)) {
            Intent intent = new Intent(activity, InviteActivity.class);
            intent.putExtra("invite_by_pin", byPin);
            intent.putExtra("invite_by_email", byEmail);
            intent.putExtra("invite_by_barcode", byBarcode);
            activity.startActivity(intent);
        }
    }

    public static void openInvitePinSendActivity(Activity activity, String groupUri) {
        Intent intent = new Intent(activity, InviteActivity.class);
        putGroup(intent, groupUri, groupName(groupUri));
        activity.startActivity(intent);
    }

    public static void selectBBMContactsPage(Activity activity, String groupUri) {
        Intent intent = new Intent(activity, SelectContactActivity.class);
        putGroup(intent, groupUri, groupName(groupUri));
        activity.startActivity(intent);
    }

    public static void inviteToBbm(Activity activity, String pin, String displayName) {
        Intent intent = new Intent(activity, InviteActivity.class);
        intent.putExtra("extra_user_pin", pin);
        intent.putExtra("extra_display_name", displayName);
        activity.startActivity(intent);
    }

    public static void inviteByTag(Activity activity, String tag) {
        if (isValidPin(tag)) {
            inviteToBbm(activity, tag, null);
        } else if (isEmail(tag)) {
            inviteEmails(activity, new String[] {tag});
        }
    }

    public static void inviteContact(Activity activity, Contact2 contact) {
        inviteToBbm(activity, MessageFormatter.firstTag(contact), contact.displayName);
    }

    public static void invitePin(Activity activity, String pin) {
        inviteToBbm(activity, pin, null);
    }

    /**
     * Starts the invite screen for the PIN of a link, with the group passphrase it carried, then
     * tells the callback the link is done with.
     */
    public static void startInvite(Activity activity, String pin, String passphrase, Callback callback) {
        Intent intent = new Intent(activity, InviteActivity.class);
        intent.putExtra("extra_user_pin", pin);
        intent.putExtra("passphrase", passphrase);
        activity.startActivity(intent);
        if (callback != null) {
            callback.onFinished();
        }
    }

    public static void launchAppCommand(Activity activity, String command, Callback callback) {
        Intent intent = new Intent(activity, com.welbetia.ui.activities.ChannelDetailsActivity.class);
        intent.putExtra("bbm_channel_uri", command.toUpperCase(Locale.US));
        activity.startActivity(intent);
        if (callback != null) {
            callback.onFinished();
        }
    }

    public static void openGroupLink(String link) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("link", link).put("localUserUri", Alaska.getMainModel().localUri()));
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        Alaska.getBbidModel().send(DataStore.AppRequestFactory.listAdd(elements, "groupJoinRequest"));
    }

    // ---- barcodes ----

    private static void startBarcode(Activity activity, int requestCode, String mode, String uriName, String uri) {
        Intent intent = new Intent(activity, CaptureBarcodeActivity.class);
        intent.putExtra("barcode_mode", mode);
        if (uri != null) {
            intent.putExtra(uriName, uri);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showBarcode(Activity activity, int requestCode, String userUri) {
        startBarcode(activity, requestCode, "show", "user_uri", userUri);
    }

    public static void startScan(Activity activity, int requestCode, String userUri) {
        startBarcode(activity, requestCode, "scan", "user_uri", userUri);
    }

    public static void startPicker(Activity activity, int requestCode, Object pickerMode) {
        Intent intent = new Intent(activity, CaptureBarcodeActivity.class);
        intent.putExtra("barcode_mode", "scan");
        intent.putExtra("picker_mode", String.valueOf(pickerMode));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startGroupBarcodeScan(Activity activity, int requestCode, String groupUri) {
        startBarcode(activity, requestCode, "scan", "group_uri", groupUri);
    }

    public static void startInviteForResult(Activity activity, int requestCode, String groupUri) {
        startBarcode(activity, requestCode, "show", "group_uri", groupUri);
    }

    public static void openGroupBarcodePage(Activity activity, String groupUri) {
        startBarcode(activity, 10022, "show", "group_uri", groupUri);
    }

    public static void startChannelBarcode(Activity activity, int requestCode, String channelUri) {
        startBarcode(activity, requestCode, "show", "bbm_channel_uri", channelUri);
    }

    /**
     * What a scanned barcode holds: a PIN is invited, a channel id opens the channel, a group
     * link asks to join the group; anything else is refused with a message.
     */
    public static void handleScannedCode(String code, Activity activity) {
        String text = code == null ? "" : code.trim();
        if (text.toLowerCase(Locale.US).startsWith("bbm:") || text.toLowerCase(Locale.US).startsWith("pin:")) {
            text = text.substring(4);
        }
        if (isPin(text)) {
            invitePin(activity, text.toUpperCase(Locale.US));
        } else if (isValidChannelId(text)) {
            launchAppCommand(activity, text, null);
        } else if (text.toLowerCase(Locale.US).contains(GROUP_LINK)) {
            openGroupLink(text.substring(text.toLowerCase(Locale.US).indexOf(GROUP_LINK)));
        } else {
            UiUtils.showToast(activity, activity.getString(R.string.invalid_link));
        }
    }

    // ---- results of the screens ----

    /**
     * A result carries a scanned code ("SCAN_RESULT") or the PINs chosen in the contact picker;
     * with "group_invite" the PINs are invited to the group, otherwise to the app.
     */
    public void handle(Intent data, Activity activity) {
        if (data == null) {
            return;
        }
        ArrayList<String> pins = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");
        if (pins == null) {
            pins = new ArrayList<String>();
        }
        String scanned = data.getStringExtra("SCAN_RESULT");
        if (data.getBooleanExtra("group_invite", false)) {
            if (scanned != null && isPin(scanned.trim())) {
                pins.add(scanned.trim().toUpperCase(Locale.US));
            }
            if (!pins.isEmpty()) {
                sendGroupInvite(data.getStringExtra("group_uri"), data.getStringExtra("group_name"), pins);
            }
            return;
        }
        if (scanned != null) {
            handleScannedCode(scanned, activity);
        }
        if (!pins.isEmpty()) {
            sendInvite(context.getString(R.string.invite_message_default), pins, (String) null);
        }
    }

    public static void handleShareResult(Intent data) {
        AppLogger.logInfo("invite shared through %s", data == null ? null : data.getComponent());
    }

    /**
     * Sends what a screen returned away from the main thread.
     */
    public final class SendInviteAsyncTask implements Task2 {
        private final Intent data;
        private final Activity activity;

        public SendInviteAsyncTask(Intent data, Activity activity) {
            this.data = data;
            this.activity = activity;
        }

        @Override
        public boolean run() {
            handle(data, activity);
            return true;
        }
    }

    // ---- sending ----

    private static JSONObject invitation(String pin, String message, String question, String answer) throws JSONException {
        JSONObject element = new JSONObject();
        element.put("pin", pin);
        element.put("type", GroupMember2.InviteType.Pin.name());
        element.put("message", message == null ? "" : message);
        element.put("incoming", false);
        element.put("timestamp", System.currentTimeMillis() / 1000);
        if (!TextUtils.isEmpty(question)) {
            element.put("securityQuestion", question);
            element.put("securityAnswer", answer == null ? "" : answer);
        }
        return element;
    }

    /**
     * The PIN a request of the invite screen goes to: the standard PIN it holds as its display
     * name (for a custom PIN, the one the core resolved it to).
     */
    private static String pinOf(VanityPinRequest invite) {
        return invite.displayName == null ? "" : invite.displayName.trim();
    }

    /**
     * Invites each PIN once, as a new pending contact in the given category. An empty PIN is
     * not sent.
     */
    public void sendInvite(String message, ArrayList<VanityPinRequest> invites, long categoryId, String question,
            String answer, String displayName) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        List<String> seen = new ArrayList<String>();
        for (VanityPinRequest invite : invites) {
            String pin = pinOf(invite);
            if (pin.isEmpty() || seen.contains(pin.toUpperCase(Locale.US))) {
                continue;
            }
            seen.add(pin.toUpperCase(Locale.US));
            try {
                JSONObject element = invitation(pin, message, question, answer);
                if (invite.type == 1 && !TextUtils.isEmpty(invite.pin)) {
                    element.put("vanityPin", invite.pin);
                }
                if (categoryId >= 0) {
                    element.put("categoryId", categoryId);
                }
                if (!TextUtils.isEmpty(displayName)) {
                    element.put("displayName", displayName);
                }
                elements.add(element);
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
        }
        if (!elements.isEmpty()) {
            Alaska.getMainModel().send(DataStore.AppRequestFactory.listAdd(elements, "pendingContact"));
        }
    }

    public void sendInvite(String message, List<String> pins, String phoneNumber) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        for (String pin : pins) {
            if (TextUtils.isEmpty(pin)) {
                continue;
            }
            try {
                JSONObject element = invitation(pin, message, null, null);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    element.put("phoneNumber", phoneNumber);
                }
                elements.add(element);
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
        }
        if (!elements.isEmpty()) {
            Alaska.getMainModel().send(DataStore.AppRequestFactory.listAdd(elements, "pendingContact"));
        }
    }

    /**
     * A phone contact on the messenger is invited by its PINs; one not on the messenger gets the invitation by SMS.
     */
    public void sendInvite(LocalContact contact, Activity activity) {
        if (contact == null) {
            return;
        }
        if (contact.hasPin()) {
            String phone = contact.phoneNumbers.isEmpty() ? null : contact.phoneNumbers.get(0);
            sendInvite(context.getString(R.string.invite_message_default), contact.pins, phone);
        } else {
            inviteBySms(activity, contact.phoneNumbers);
        }
    }

    public void sendGroupInvite(String groupUri, String groupName, String pin) {
        sendGroupInvite(groupUri, groupName, Collections.singletonList(pin));
    }

    public void sendGroupInvite(String groupUri, String groupName, List<String> pins) {
        List<VanityPinRequest> invites = new ArrayList<VanityPinRequest>();
        for (String pin : pins) {
            invites.add(new VanityPinRequest(pin, pin, 0));
        }
        sendGroupInvite(groupUri, groupName, invites, null, null);
    }

    /**
     * Invites the PINs to the group; the question and answer protect the invitation.
     */
    public void sendGroupInvite(String groupUri, String groupName, Collection<VanityPinRequest> invites, String question,
            String answer) {
        if (TextUtils.isEmpty(groupUri)) {
            return;
        }
        List<JSONObject> elements = new ArrayList<JSONObject>();
        for (VanityPinRequest invite : invites) {
            String pin = pinOf(invite);
            if (pin.isEmpty()) {
                continue;
            }
            try {
                JSONObject element = invitation(pin, buildMessage(groupName), question, answer);
                element.put("groupUri", groupUri);
                element.put("pending", true);
                elements.add(element);
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
        }
        if (!elements.isEmpty()) {
            Alaska.getBbidModel().send(DataStore.AppRequestFactory.listAdd(elements, "groupMember"));
        }
    }

    public String buildMessage(String groupName) {
        return context.getString(R.string.invite_message_default) + (TextUtils.isEmpty(groupName) ? "" : " " + groupName);
    }

    // ---- e-mail, SMS, NFC, sharing ----

    public static void inviteByEmail(Activity activity) {
        inviteEmails(activity, new String[0]);
    }

    public static void openInviteEmailPage(Activity activity, String groupUri) {
        String text = getInstance(activity).buildMessage(groupName(groupUri)) + "\n" + groupLink(groupUri);
        sendEmail(activity, new String[0], text);
    }

    public static void inviteEmails(Activity activity, String[] addresses) {
        String pin = Alaska.getMainModel().getLocalPin();
        sendEmail(activity, addresses, activity.getString(R.string.invite_message_default) + (TextUtils.isEmpty(pin) ? "" : " " + pin));
    }

    private static void sendEmail(Activity activity, String[] addresses, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + TextUtils.join(",", addresses)));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, intent);
    }

    public void inviteBySms(Context from, List<String> numbers) {
        String pin = Alaska.getMainModel().getLocalPin();
        String to = numbers == null ? "" : TextUtils.join(";", numbers);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
        intent.putExtra("sms_body", context.getString(R.string.invite_message_default) + (TextUtils.isEmpty(pin) ? "" : " " + pin));
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(from, intent);
    }

    public static void inviteByNfc(Activity activity) {
        activity.startActivity(new Intent(activity, TapToInviteActivity.class));
    }

    public static void shareInvite(Activity activity, String groupUri, String groupName, String passphrase) {
        String text = getInstance(activity).buildMessage(groupName) + "\n" + groupLink(groupUri)
                + (TextUtils.isEmpty(passphrase) ? "" : "\n" + passphrase);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, Intent.createChooser(intent, groupName));
    }

    /**
     * Shares the group's invitation only while the group has room for one more member.
     */
    public static void shareInviteWithLimit(Activity activity, String groupUri, String groupName, int memberCount,
            int maxMembers, String passphrase) {
        if (memberCount >= maxMembers) {
            UiUtils.showToast(activity, activity.getString(R.string.group_max_members));
            return;
        }
        shareInvite(activity, groupUri, groupName, passphrase);
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(e, "no application for %s", intent.getAction());
        }
    }

    private static String groupLink(String groupUri) {
        return GROUP_LINK + (groupUri == null ? "" : Uri.encode(groupUri));
    }

    private static String groupName(String groupUri) {
        return TextUtils.isEmpty(groupUri) ? null : Alaska.getBbidModel().getGroup(groupUri).name;
    }

    private static void putGroup(Intent intent, String groupUri, String groupName) {
        if (!TextUtils.isEmpty(groupUri)) {
            intent.putExtra("group_invite", true);
            intent.putExtra("group_uri", groupUri);
            intent.putExtra("group_name", groupName);
        }
    }

    // ---- permissions, blocking, removal ----

    /**
     * Sending an invitation from a conversation needs the SMS permission; without it the user
     * is asked and true is returned, so nothing is sent yet.
     */
    public static boolean handleMissingPermission(Activity activity) {
        return !com.welbetia.util.PermissionUtils.checkOrRequestPermission(activity, android.Manifest.permission.SEND_SMS, 36,
                R.string.rationale_sms_invite);
    }

    public static void unblockContacts(List<String> identifiers, ContactUpdate.Source source) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        for (String identifier : identifiers) {
            // a blocked item is known by its user's uri: the identifier names the items blocked under it
            for (ContactUpdate blocked : Alaska.getMainModel().getContactUpdates().get()) {
                try {
                    if (blocked.identifier.equalsIgnoreCase(identifier)) {
                        elements.add(new JSONObject().put("userUri", blocked.userUri).put("type", source.name()));
                    }
                } catch (JSONException e) {
                    AppLogger.logError(e);
                }
            }
        }
        if (!elements.isEmpty()) {
            Alaska.getMainModel().send(DataStore.AppRequestFactory.listRemove(elements, "userBlockedItem"));
        }
    }

    public static void removeInvites(List<String> userUris, ContactUpdate.UpdateType type) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        for (String uri : userUris) {
            try {
                elements.add(new JSONObject().put("userUri", uri).put("type", type.name()));
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
        }
        if (!elements.isEmpty()) {
            Alaska.getMainModel().send(DataStore.AppRequestFactory.listRemove(elements, "userBlockedItem"));
        }
    }

    /**
     * Blocks a phone contact: its number joins the blocked items, named as the address book names it.
     */
    public static void blockContact(String phoneNumber, String name, long contactId) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("userUri", phoneNumber).put("displayName", name)
                    .put("localContactId", contactId).put("type", ContactUpdate.UpdateType.ContactInvitation.name()));
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        Alaska.getMainModel().send(DataStore.AppRequestFactory.listAdd(elements, "userBlockedItem"));
    }

    public static void removeLocalContact(LocalContact contact) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("id", String.valueOf(contact.contactId)));
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        Alaska.getMainModel().send(DataStore.AppRequestFactory.listRemove(elements, "localContact"));
    }

    // ---- texts ----

    /**
     * The name an invitation row shows: the contact's name once known, else the user or the PIN
     * it was sent to.
     */
    public static String getDisplayName(Context context, Contact2 contact, GroupMember2 invite) {
        if (contact != null && contact.exists == TriState.YES && !TextUtils.isEmpty(contact.displayName)) {
            return contact.displayName;
        }
        if (invite != null && invite.json != null) {
            // an invitation the user sent names the PIN it went to until the core knows the user
            String pin = invite.json.optString("pin", invite.json.optString("vanityPin"));
            if (!TextUtils.isEmpty(pin)) {
                return pin;
            }
        }
        if (invite != null && !TextUtils.isEmpty(invite.userId)) {
            return invite.userId;
        }
        return contact != null ? MessageFormatter.firstTag(contact) : "";
    }

    public static String getInviteMessage(Context context, GroupMember2 invite) {
        if (invite == null || TextUtils.isEmpty(invite.message)) {
            return context.getString(R.string.invite_message_default);
        }
        return invite.message;
    }

    /**
     * Invites suggested people: a found friend by its PIN, anyone else by e-mail.
     */
    public static final class Inviter {
        private final Activity activity;

        Inviter(Activity activity) {
            this.activity = activity;
        }

        public void invite(SuggestedContact contact, Activity from) {
            Activity target = from != null ? from : activity;
            if (isValidPin(contact.address)) {
                inviteToBbm(target, contact.address, contact.name);
            } else {
                inviteEmails(target, new String[] {contact.address});
            }
        }
    }

    public static Inviter getInviter(Activity activity) {
        return new Inviter(activity);
    }
}
