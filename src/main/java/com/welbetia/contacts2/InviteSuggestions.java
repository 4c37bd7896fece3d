package com.welbetia.contacts2;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppModels;
import com.zennonix.app.PYK.Contact2;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.Section;
import com.welbetia.ui.fragments.InvitationType;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PrefixFilter;

import java.lang.ref.WeakReference;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A lazy source of invite suggestions, filterable by name.
 *
 */
public final class InviteSuggestions extends CachedLoader<Section<Contact2, InvitationType>> {


    /**
     * One ContactMatches is shared through a weak reference. Once it has been collected, it is
     * rebuilt with group-member filtering enabled.
     */
    private static ContactMatches contactMatches() {
        Alaska alaska = Alaska.getInstance();
        ContactMatches single = alaska.contactMatchesRef.get(); // shared through a weak reference
        if (single == null) {
            single = new ContactMatches(Alaska.getPykItems(), Alaska.getMainModel(), true);
            alaska.contactMatchesRef = new WeakReference<>(single);
        }
        return single;
    }

    public InviteSuggestions(final Result<List<Contact2>> contacts,
                             AppModels core) {
        // The shared matches serve as the friend-suggestion source.
        this(contacts, contactMatches(), core);
    }

    private InviteSuggestions(final Result<List<Contact2>> contacts,
                              Result<List<Contact2>> friends, // PYK suggestions
                              AppModels core) {
        friendSource = friends;
        allContacts = contacts;
        this.core = core;
        this.sortByName = false;
    }

    /**
     * Disables the friend suggestions section in the global invite contact for BBM list
     */
    public final void disableFriendSuggestions() {
        // load reads this flag, so the value is invalidated to rebuild the sections.
        friendSuggestionsEnabled = false;
        invalidate();
    }

    /**
     * Disables invites in the global invite contact for BBM list
     */
    public final void disableInvites() {
        // load reads this flag, so the value is invalidated and the invite section is dropped on
        // rebuild.
        invitesDisabled = true;
        invalidate();
    }

    private List<Contact2> addSuggestions = new ArrayList<>();
    private int inviteSuggestionCount;

    /**
     * Reads the people found on the messenger that setup's "add friends" screen would offer. A source that
     * isn't ready yet counts as no suggestions.
     */
    public final void loadAddSuggestions() {
        try {
            addSuggestions = filterVisible(friendSource.get());
        } catch (TaskException e) {
            AppLogger.logWarning("InviteSuggestions: friend suggestions not ready");
            addSuggestions = new ArrayList<>();
        }
    }

    public final List<Contact2> getAddSuggestions() {
        return addSuggestions;
    }

    /**
     * Counts the contacts not on the messenger that setup's "invite" screen would offer. A source that isn't
     * ready yet counts as none.
     */
    public final void loadInviteSuggestions() {
        try {
            List<Contact2> notInBbmContacts = new ArrayList<>();
            for (Contact2 contact : allContacts.get()) {
                if (!contact.isBbmUser()) {
                    notInBbmContacts.add(contact);
                }
            }
            inviteSuggestionCount = filterVisible(notInBbmContacts).size();
        } catch (TaskException e) {
            AppLogger.logWarning("InviteSuggestions: contacts not ready");
            inviteSuggestionCount = 0;
        }
    }

    public final int getInviteSuggestionCount() {
        return inviteSuggestionCount;
    }

    private boolean invitesDisabled = false;
    private boolean friendSuggestionsEnabled = true;
    private Result<List<Contact2>> friendSource;
    private final Result<List<Contact2>> allContacts;
    private final AppModels core;
    private final boolean sortByName;

    private final ObservableValue<PrefixFilter> nameFilter = new ObservableValue<>(PrefixFilter.create(""));

    /**
     * Apply the user's current filter to the list of friends, returning the matching contacts.
     *
     * @param normalFriends the contacts to filter
     * @return the contacts of the given list that match the current filter and have a phone number or e-mail address
     */
    private List<Contact2> filterVisible(final List<Contact2> normalFriends) {
        // The name filter is checked first. Contacts that match but have no phone number or e-mail
        // address are still left out.
        final PrefixFilter filter = nameFilter.get();
        List<Contact2> matches = new ArrayList<>();

        for (Contact2 friend : normalFriends) {
            if (!filter.matches(friend.name)) {
                // Didn't match. Remove it.
                continue;
            }

            if (friend.hasPhoneNumber() || friend.hasEmailAddress()) {
                matches.add(friend);
            }
        }
        return matches;
    }

    @Override
    protected final List<Section<Contact2, InvitationType>> compute() throws TaskException {
        // While core is set and the main model is pending, no sections are built and the list is
        // empty.
        boolean disableInvites = (core != null && Alaska.getMainModel() != null && Alaska.getMainModel().isPending());

        List<Section<Contact2, InvitationType>> sections = new ArrayList<>();
        List<Contact2> contacts = allContacts.get();

        if (!disableInvites) {
            List<Contact2> suggestedContacts = new ArrayList<>();
            if (friendSuggestionsEnabled) {
                suggestedContacts = filterVisible(friendSource.get());
            }

            List<Contact2> notInBbmContacts = new ArrayList<>();
            for (Contact2 contact : contacts) {
                // Only contacts that are not BBM users go to the invite section.
                if (!contact.isBbmUser()) {
                    notInBbmContacts.add(contact);
                }
            }
            List<Contact2> filteredNotInBbm = filterVisible(notInBbmContacts);

            // The found-friends section always comes before the invite section, and an empty
            // section is never added.
            if (friendSuggestionsEnabled && suggestedContacts.size() > 0) {
                List<Contact2> content = sortByName ? sortByCollation(suggestedContacts) : suggestedContacts;
                sections.add(new Section<>(content, InvitationType.FoundFriends));
            }
            if (!invitesDisabled && filteredNotInBbm.size() > 0) {
                List<Contact2> content = sortByName ? sortByCollation(filteredNotInBbm) : filteredNotInBbm;
                sections.add(new Section<>(content, InvitationType.InivteToBBM));
            }
        }

        return sections;
    }

    /**
     * @param input the contact list to sort
     * @return a new list with the contacts of the input, sorted by name in ascending order
     */
    private static List<Contact2> sortByCollation(List<Contact2> input) {
        // Each contact gets one collation key, computed once rather than per comparison. For
        // example, 3 contacts give 3 keys, and the indices 0..2 are reordered by them.
        final int size = input.size();
        final CollationKey[] keys = new CollationKey[size];
        final ArrayList<Integer> indices = new ArrayList<>();
        final Collator collation = Collator.getInstance();

        for (int i = 0; i < size; ++i) {
            keys[i] = collation.getCollationKey(input.get(i).name);
            indices.add(i);
        }

        // Collections.sort is stable, so contacts with equal names keep their input order.
        Collections.sort(indices, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                final Integer indexOne = (Integer) o1;
                final Integer indexTwo = (Integer) o2;
                return keys[indexOne].compareTo(keys[indexTwo]);
            }
        });

        final ArrayList<Contact2> result = new ArrayList<>();
        result.ensureCapacity(size);
        for (int i = 0; i < size; ++i) {
            result.add(input.get(indices.get(i)));
        }
        return result;
    }

}
