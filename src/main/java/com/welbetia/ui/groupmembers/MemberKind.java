package com.welbetia.ui.groupmembers;

/**
 * What a row of a group's member list stands for, which decides the actions offered on it.
 */
public enum MemberKind {
    /** The user's own row. */
    Me,
    /** A member who is one of the user's contacts. */
    BBMContact,
    /** A member who is not one of the user's contacts. */
    NonContact,
    /** A member the user has sent a contact invitation to. */
    BbmdsInviteSent,
    /** A member who has sent the user a contact invitation. */
    BbmdsInviteReceived,
    /** Someone invited to the group who has not joined yet. */
    GroupInviteSent,
    /** A member whose relation to the user is not known yet. */
    Default
}
