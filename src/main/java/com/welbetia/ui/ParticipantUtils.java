package com.welbetia.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember;
import com.welbetia.model.KeyExchangeRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the screens of a multi-person chat decide about its participants: which action a tap on
 * one offers, the status line of those still exchanging keys, and retrying a key exchange.
 */
public final class ParticipantUtils {

    /**
     * A key exchange not done after this long may be retried.
     */
    static final long KEY_EXCHANGE_STALE_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * What tapping a participant does, and the role the participant has for the user.
     */
    public static final class ParticipantActionType {
        private ParticipantActionType() {
        }

        /** The user's own row, or a participant not known: nothing. */
        public static final int NONE = 0;
        /** Someone the user has a contact invitation with. */
        public static final int MEMBER = 1;
        /** A registered user: open the profile. */
        public static final int REGISTERED = 2;
        /** A user not registered: add as contact. */
        public static final int UNREGISTERED = 3;
        /** Someone who can be invited to be a contact. */
        public static final int INVITE = 4;
        /** One of the user's contacts: open the contact. */
        public static final int VIEW_CONTACT = 5;
        /** Someone who can be added by their PIN. */
        public static final int ADD_CONTACT = 6;
    }

    private static final String EXCLUDED_CONTACTS = "com.welbetia.excludedcontacts";

    private ParticipantUtils() {
    }

    /**
     * The action a tap on the participant offers: none for the user or an unknown participant,
     * the contact for a contact, adding by PIN when the PIN is known, else an invitation.
     */
    public static int getActionType(Contact2 contact) {
        if (contact == null || TextUtils.isEmpty(contact.uri) || contact.uri.equals(Alaska.getMainModel().localUri())) {
            return ParticipantActionType.NONE;
        }
        if (contact.isContact) {
            return ParticipantActionType.VIEW_CONTACT;
        }
        if (!TextUtils.isEmpty(contact.pin)) {
            return ParticipantActionType.ADD_CONTACT;
        }
        return ParticipantActionType.INVITE;
    }

    /**
     * The latest key exchange with the participant, or null when there is none (yet).
     */
    public static KeyExchangeRecord getKeyRecord(GroupMember member) {
        KeyExchangeRecord latest = null;
        for (KeyExchangeRecord record : Alaska.getMainModel().getKeyExchangeRecords().get()) {
            if (member.contactUri.equals(record.contactUri) && (latest == null || latest.timestamp < record.timestamp)) {
                latest = record;
            }
        }
        return latest;
    }

    /**
     * The status line of a participant exchanging keys or restricted.
     */
    public static String getStatusText(GroupMember member, KeyExchangeRecord record) {
        Alaska context = Alaska.getInstance();
        if (member.state == GroupMember.ParticipantState.Restricted) {
            return context.getString(R.string.mpc_participant_restricted);
        }
        if (isKeyExchangeStale(record)) {
            return context.getString(R.string.mpc_participant_key_exchange_failed);
        }
        return context.getString(record != null && record.ownerUri.equals(Alaska.getMainModel().localUri())
                ? R.string.protected_key_exchange_outgoing : R.string.protected_key_exchange_incoming);
    }

    /**
     * Whether a key exchange failed or has waited a day without an answer.
     */
    public static boolean isKeyExchangeStale(KeyExchangeRecord record) {
        if (record == null) {
            return false;
        }
        return record.exists == com.welbetia.util.TriState.NO
                || System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(record.timestamp) > KEY_EXCHANGE_STALE_MILLIS;
    }

    /**
     * Whether the user may invite the participant again: only when the chat lets the user invite
     * and the participant is still in it.
     */
    public static boolean canInviteParticipant(GroupMember member, boolean canInvite) {
        return canInvite && member != null && member.state != GroupMember.ParticipantState.Left;
    }

    /**
     * Asks the core to exchange keys with the participant again.
     */
    public static void retryKeyExchange(Contact2 contact, String mpcUri) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("conversationUri", mpcUri).put("userUri", contact.uri).put("retryKeyExchange", true));
        } catch (JSONException e) {
            // fixed names never fail
        }
        Alaska.getMainModel().send(DataStore.Requests.listChange(elements, "participant"));
    }

    /**
     * Whether a conversation's name differs from the one shown.
     */
    public static boolean isNameChanged(String shownName, String name) {
        return !TextUtils.equals(shownName, name);
    }

    /**
     * Tells the user the chat is locked: participants can't be invited until it is unlocked.
     */
    public static void showMpcLockedDialog(Activity activity, String mpcUri) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.mpc_locked_title)
                .setMessage(R.string.mpc_locked_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Keeps the chat's participants out of the contact picker.
     */
    public static void putSelectedContacts(Intent intent, List<GroupMember> participants) {
        ArrayList<String> uris = new ArrayList<String>();
        for (GroupMember member : participants == null ? Collections.<GroupMember>emptyList() : participants) {
            uris.add(member.contactUri);
        }
        intent.putStringArrayListExtra(EXCLUDED_CONTACTS, uris);
    }
}
