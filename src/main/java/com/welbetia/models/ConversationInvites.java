package com.welbetia.models;

import com.welbetia.core.ContactUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked updates (invitations, messages) of one user, as the blocked invites screen lists
 * them.
 */
public final class ConversationInvites {
    /**
     * The user the updates came from.
     */
    public final String uri;
    public final List<ContactUpdate> updates = new ArrayList<ContactUpdate>();

    public ConversationInvites(String uri) {
        this.uri = uri;
    }
}
