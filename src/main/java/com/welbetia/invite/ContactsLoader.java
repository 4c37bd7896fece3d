/*
 * Builds the invite screen's list as a Loader whose compute gathers every row into one bucket per
 * InviteSection, then keeps the non-empty buckets as Sections. Each source is read through its
 * observable value and wrapped as an InviteItem, with an InviteSource naming its kind, object and
 * key. add drops the rows that do not match the query. The section is chosen row by row, so one
 * InviteSection can gather rows of several kinds.
 */
package com.welbetia.invite;

import com.zennonix.app.PYK.Contact2;
import com.zennonix.app.PYK.PykConfig;
import com.zennonix.app.PYK.SuggestedContact;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.Loader;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupInvite;
import com.welbetia.calendar.GroupInvite2;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;
import com.welbetia.ui.Section;
import com.welbetia.util.ObservableValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the sections of the invites screen: sponsored invitations (when ads are on), invitations
 * received from users and groups, invitations the user sent, and (when the user allows it) the
 * people of the phone's address book already on the messenger and those to invite. Only the rows whose text
 * holds the search query are kept; empty sections are left out.
 */
public final class ContactsLoader {

    private final DataStore dataStore;
    private final AdsModel adsModel;
    private final ContactStore contactStore;
    private final PykConfig pykConfig;

    public ContactsLoader(DataStore dataStore, AdsModel adsModel, ContactStore contactStore, PykConfig pykConfig) {
        this.dataStore = dataStore;
        this.adsModel = adsModel;
        this.contactStore = contactStore;
        this.pykConfig = pykConfig;
    }

    /**
     * The query is read when compute runs, not when load is called.
     */
    public Result<List<Section<InviteItem, InviteSection>>> load(final boolean adsEnabled, final ObservableValue<String> query,
            final boolean pykAllowed) {
        return new Loader<List<Section<InviteItem, InviteSection>>>() {
            @Override
            protected List<Section<InviteItem, InviteSection>> compute() throws TaskException {
                // A null query is searched as the empty string.
                String search = query.get() == null ? "" : query.get();
                // An EnumMap iterates in the declaration order of InviteSection, so the result's
                // sections follow that order, not the order in which rows are added.
                Map<InviteSection, List<InviteItem>> sections = new EnumMap<InviteSection, List<InviteItem>>(InviteSection.class);
                // Every section gets a list up front, so add never finds a null bucket.
                for (InviteSection section : InviteSection.values()) {
                    sections.put(section, new ArrayList<InviteItem>());
                }
                if (adsEnabled) {
                    for (SponsoredAd ad : adsModel.getInviteAds().get()) {
                        // Each ad is cast to InviteData and keyed by its adId.
                        add(sections, InviteItem.of(new InviteSource(InviteSource.SourceKind.SPONSORED_INVITE, (com.welbetia.model.data.InviteData) ad, ad.adId),
                                InviteSection.IncomingAds), search);
                    }
                }
                for (GroupMember2 invite : dataStore.getPendingContacts().get()) {
                    InviteSource source = new InviteSource(InviteSource.SourceKind.CONTACT, invite, invite.id);
                    // Received user invites go to IncomingBBM and sent ones to OutgoingInvites,
                    // which also gathers the sent group invites below.
                    add(sections, InviteItem.of(source, invite.incoming ? InviteSection.IncomingBBM : InviteSection.OutgoingInvites), search);
                }
                for (GroupInvite invite : contactStore.getGroupInvites().get()) {
                    add(sections, InviteItem.of(new InviteSource(InviteSource.SourceKind.GROUP, invite, invite.getPrimaryKey()),
                            InviteSection.IncomingGroup), search);
                }
                for (GroupInvite2 invite : contactStore.getSentGroupInvites().get()) {
                    add(sections, InviteItem.of(new InviteSource(InviteSource.SourceKind.GROUP_SENT, invite, invite.getPrimaryKey()),
                            InviteSection.OutgoingInvites), search);
                }
                if (pykAllowed) {
                    List<Contact2> people = pykConfig.fetchItems().get();
                    for (int i = 0; i < people.size(); i++) {
                        Contact2 person = people.get(i);
                        SuggestedContact suggestion = new SuggestedContact();
                        suggestion.name = person.name;
                        suggestion.address = person.address;
                        // A person with a registration id is keyed by it, otherwise by address:
                        // regId 42 gives "42", and regId 0 falls back to the address.
                        suggestion.uniqueKey = person.regId != 0 ? String.valueOf(person.regId) : person.address;
                        // A non-zero regId makes the person a found friend; zero puts them among
                        // those to invite.
                        add(sections, new InviteItem(suggestion, person.regId != 0 ? InviteSection.FoundFriends : InviteSection.InivteToBBM),
                                search);
                    }
                }
                List<Section<InviteItem, InviteSection>> result = new ArrayList<Section<InviteItem, InviteSection>>();
                for (Map.Entry<InviteSection, List<InviteItem>> entry : sections.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        result.add(new Section<InviteItem, InviteSection>(entry.getValue(), entry.getKey()));
                    }
                }
                return result;
            }
        };
    }

    private static void add(Map<InviteSection, List<InviteItem>> sections, InviteItem item, String search) {
        if (item.matchesQuery(search)) {
            // Only rows that pass matchesQuery are stored, and each one goes to the bucket of its
            // own section.
            sections.get(item.section).add(item);
        }
    }
}
