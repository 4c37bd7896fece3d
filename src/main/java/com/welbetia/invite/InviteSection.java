/*
 * Sections of the invite list; each constant's ordinal also serves as the adapter's view type.
 */
package com.welbetia.invite;

public enum InviteSection {
    IncomingAds,
    IncomingBBM,
    IncomingGroup,
    InivteToBBM,
    FoundFriends,
    OutgoingInvites,
    NewInvites
}
