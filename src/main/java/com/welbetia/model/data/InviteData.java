package com.welbetia.model.data;

/**
 * The record behind a row of the invites screen: an invitation to or from a user, a group
 * invitation received or sent, or a sponsored invitation.
 */
public interface InviteData {
}
