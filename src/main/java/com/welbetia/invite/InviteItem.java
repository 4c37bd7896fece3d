/*
 * Holds one row of the invite list, pairing a section with either an InviteSource for invite
 * sections or a SuggestedContact for suggestion sections. Source items are built through of(), and
 * contact items through the package-private constructor. The adapter reads these package-private
 * fields directly, and matchesQuery filters rows by their display text.
 */
package com.welbetia.invite;

import com.zennonix.app.Alaska;
import com.zennonix.app.PYK.SuggestedContact;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.calendar.GroupInvite;
import com.welbetia.calendar.GroupInvite2;
import com.welbetia.model.Contact2;
import com.welbetia.model.GroupMember2;
import com.welbetia.util.ChatLogUtils;

public final class InviteItem {
    /**
     * Null for suggestion items. contact is null for source items.
     */
    InviteSource source;
    InviteSection section;
    SuggestedContact contact;

    private InviteItem(InviteSource source, InviteSection section) {
        super();
        this.source = source;
        this.section = section;
    }

    InviteItem(SuggestedContact contact, InviteSection section) {
        super();
        this.contact = contact;
        this.section = section;
    }

    public static InviteItem of(InviteSource source, InviteSection section) {
        return new InviteItem(source, section);
    }

    // Case-insensitive check whether this item's display text contains the search term.
    public final boolean matchesQuery(String searchTerm) {
        // Stays empty if no case sets it. An empty search term still matches, because any string
        // contains "".
        String targetString = "";

        switch (this.section) {
            case IncomingAds:
            case IncomingBBM:
            case IncomingGroup:
            case OutgoingInvites:
            case NewInvites: {

                // For invite sections the source kind, not the section, decides which text is
                // searched. A CONTACT source resolves its contact through the main model and uses
                // the application instance as the Context for the display name.
                switch (source.kind) {
                    case CONTACT:
                        GroupMember2 invite = (GroupMember2) source.data;
                        Contact2 contact = Alaska.getMainModel().getContact(invite.contactId);
                        targetString = InviteHelper.getDisplayName(Alaska.getInstance(), contact, invite);
                        break;
                    case GROUP:
                        GroupInvite groupInvite = (GroupInvite) source.data;
                        targetString = groupInvite.groupName;
                        break;
                    case GROUP_SENT:
                        GroupInvite2 newInvite = (GroupInvite2) source.data;
                        targetString = ChatLogUtils.groupName(newInvite);
                        break;

                    case SPONSORED_INVITE: {
                        SponsoredAd ad = (SponsoredAd) source.data;
                        targetString = ad.title;
                        break;
                    }
                }
                break;
            }
            case InivteToBBM:
            case FoundFriends: {
                targetString = this.contact.name;
                break;
            }
        }

        // Both sides are lowercased with the default locale, so "Ann" matches the search term
        // "aNN".
        return targetString.toLowerCase().contains(searchTerm.toLowerCase());
    }
}
