/*
 * Filters a list of candidate contacts down to the people who may be offered in invite and add
 * views. compute first keeps only candidates that have a phone number or e-mail address, then
 * filterCandidates drops those whose addresses belong to known contacts, the local user, pending
 * contacts (when includeFriends is set) or recent correspondents. The two inner loaders build the
 * correspondent lists from contact updates of message and invitation types. All three read the
 * same dataStore. Any answer that still depends on a MAYBE contact state collapses to an empty
 * list rather than a partial one.
 */
package com.welbetia.contacts2;

import android.text.TextUtils;

import com.zennonix.app.PYK.Contact2;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.core.ContactUpdate;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Takes a list of PYK matches and filters out those that are already known.
 */
public final class ContactMatches extends CachedLoader<Contact2> {

    /**
     * Read on each compute; a TaskException from its get propagates out of compute unchanged.
     */
    private Result<List<Contact2>> sourceList;
    DataStore dataStore;
    /**
     * When true, candidates sharing any address with a pending contact are removed as well.
     */
    private boolean includeFriends;

    public ContactMatches(final Result<List<Contact2>> sourceList, final DataStore dataStore, final boolean includeFriends) {
        this.sourceList = sourceList;
        this.dataStore = dataStore;
        this.includeFriends = includeFriends;
    }

    /**
     * Returns true when the store itself is pending or any pending contact's state is still MAYBE;
     * a null store gives false. The loop looks up every member's contact before the pending check
     * is made.
     */
    public static boolean hasPendingContacts(final DataStore dataStore) throws TaskException {
        if (dataStore != null) {
            boolean anyMaybeContacts = false;
            for (GroupMember2 member : dataStore.getPendingContacts().get()) {
                // The |= keeps the flag true once any member is MAYBE, while the remaining members
                // are still looked up.
                anyMaybeContacts |= dataStore.getContact(member.userUri).exists == TriState.MAYBE;
            }
            if (dataStore.isPending() || anyMaybeContacts) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters PYK candidates to those that should be shown in any view of contacts to Invite and Add. Candidates that are already
     * contacts, the local user, recent correspondents or (when enabled) group members are removed. Nothing is returned while any
     * contact state is still unknown.
     *
     * @param candidates all PYK matches that might be contacts
     * @return matching contacts that are allowable in a view for Invite or Add
     */
    private List<Contact2> filterCandidates(List<Contact2> candidates) {
        final List<GroupMember2> members = dataStore.getPendingContacts().get();
        final String localAddress = dataStore.getLocalPin();
        List<Contact2> filteredCandidates = new ArrayList<>();

        final HashSet<String> groupMemberAddresses = new HashSet<>();
        // Starts from whether the pending-contacts query is still loading, so an unfinished query
        // alone yields an empty result.
        boolean anyMaybeContacts = dataStore.getPendingContacts().isPending();

        // Each get runs the inner loader; these come back empty whenever their data is uncertain,
        // which removes no candidates on those grounds rather than withholding all.
        final List<String> friendNames = this.friendNames.get();
        final List<Long> friendIds = this.friendIds.get();

        // Collects every address of every pending contact, so a candidate is matched by any one
        // shared address.
        for (GroupMember2 member : members) {
            com.welbetia.model.Contact2 memberContact = dataStore.getContact(member.userUri);
            anyMaybeContacts = anyMaybeContacts || memberContact.exists == TriState.MAYBE;
            for (String address : memberContact.addresses) {
                groupMemberAddresses.add(address);
            }
        }

        // While any state is MAYBE, this block is skipped and the empty list is returned, so the
        // caller never sees a list that might later shrink.
        if (!anyMaybeContacts) {
            final HashSet<String> knownContactAddresses = new HashSet<>();
            for (com.welbetia.model.Contact2 contact : dataStore.getContacts().get()) {
                for (String k : contact.addresses) {
                    knownContactAddresses.add(k);
                }
            }

            for (Contact2 candidate : candidates) {
                // A regId of 0 counts as no id and never matches; with regId 42 and friendIds
                // [42], the candidate is skipped before its addresses are checked.
                boolean existing = candidate.regId != 0 && friendIds.contains(candidate.regId);
                // Candidates for which isBbmUser() is false are never returned by this filter.
                if (!existing && candidate.isBbmUser()) {
                    // pyk contact might be already existing
                    boolean selfMember = false;
                    boolean groupMember = false;
                    boolean existingContact = false;
                    boolean friend = false;
                    // The checks are tried in order for each address, and the first hit ends the
                    // loop, since a single match is enough to exclude the candidate.
                    for (final String pykAddress : candidate.addresses) {
                        if (knownContactAddresses.contains(pykAddress)) {
                            existingContact = true;
                            break;
                        } else if (includeFriends && groupMemberAddresses.contains(pykAddress)) {
                            groupMember = true;
                            break;
                        } else if (localAddress != null && localAddress.equalsIgnoreCase(pykAddress)) {
                            selfMember = true;
                            break;
                        } else if (friendNames.contains(pykAddress.toLowerCase())) {
                            friend = true;
                            break;
                        }
                    }
                    if (!existingContact && !groupMember && !selfMember && !friend) {
                        filteredCandidates.add(candidate);
                    }
                }
            }
        }

        return filteredCandidates;

    }

    @Override
    protected final List<Contact2> compute() throws TaskException {
        List<Contact2> validatedCandidates = new ArrayList<>();

        // Contacts with neither a phone number nor an e-mail address are dropped before the more
        // costly filtering.
        for (Contact2 contact : sourceList.get()) {
            if (contact.hasPhoneNumber() || contact.hasEmailAddress()) {
                validatedCandidates.add(contact);
            }
        }

        return filterCandidates(validatedCandidates);
    }

    /**
     * Lowercased display names of existing contacts seen in incoming or outgoing message or
     * invitation updates; duplicates are kept.
     */
    private CachedLoader<String> friendNames = new CachedLoader<String>() {
        @Override
        protected final List<String> compute() throws TaskException {
            // Starts true so that pending updates give an empty list.
            boolean hasMaybe = true;
            ArrayList<String> result = new ArrayList<>();
            final QueryResult<ContactUpdate> updates = dataStore.getContactUpdates();
            if (!updates.isPending()) {
                hasMaybe = false;
                for (final ContactUpdate update: updates.get()) {
                    if (update.type == ContactUpdate.UpdateType.IncomingMessage ||
                            update.type == ContactUpdate.UpdateType.OutgoingMessage ||
                            update.type == ContactUpdate.UpdateType.ContactInvitation) {
                        final com.welbetia.model.Contact2 contact = ContactMatches.this.dataStore.getContact(update.userUri);
                        final String displayName = MessageFormatter.firstTag(contact);

                        // Only contacts that surely exist and have a non-empty first tag
                        // contribute; contacts with state NO are skipped silently.
                        if (contact.exists == TriState.YES && !TextUtils.isEmpty(displayName)) {
                            result.add(displayName.toLowerCase());
                        } else if (contact.exists == TriState.MAYBE) {
                            hasMaybe = true;
                        }
                    }
                }
            }
            // Clearing rather than returning the names gathered so far keeps the result
            // all-or-nothing.
            if (hasMaybe) {
                result.clear();
            }
            return result;
        }
    };

    /**
     * Same rules as friendNames, but collects non-zero regIds instead of names.
     */
    private CachedLoader<Long> friendIds = new CachedLoader<Long>() {
        @Override
        protected final List<Long> compute() throws TaskException {
            // Plays the same role as hasMaybe: true until the updates have loaded, and true again
            // on any MAYBE contact.
            boolean hasSissy = true;
            ArrayList<Long> result = new ArrayList<>();
            final QueryResult<ContactUpdate> updates = dataStore.getContactUpdates();
            if (!updates.isPending()) {
                hasSissy = false;
                for (final ContactUpdate update: updates.get()) {
                    if (update.type == ContactUpdate.UpdateType.IncomingMessage ||
                            update.type == ContactUpdate.UpdateType.OutgoingMessage ||
                            update.type == ContactUpdate.UpdateType.ContactInvitation) {
                        final com.welbetia.model.Contact2 contact = ContactMatches.this.dataStore.getContact(update.userUri);
                        if (contact.exists == TriState.YES && contact.regId != 0) {
                            result.add(contact.regId);
                        } else if (contact.exists == TriState.MAYBE) {
                            hasSissy = true;
                        }
                    }
                }
            }
            if (hasSissy) {
                result.clear();
            }
            return result;
        }
    };

}
