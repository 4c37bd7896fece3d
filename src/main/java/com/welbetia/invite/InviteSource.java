package com.welbetia.invite;

import com.welbetia.model.data.InviteData;

/**
 * Where a row of the invites screen comes from: its kind, the record it shows, and the title that
 * keys the row.
 */
public final class InviteSource {

    public enum SourceKind {
        CONTACT,
        GROUP,
        GROUP_SENT,
        SPONSORED_INVITE
    }

    public final SourceKind kind;
    public final InviteData data;
    /** The record the row opens; the same record as data. */
    public final InviteData contact;
    public final String title;

    public InviteSource(SourceKind kind, InviteData data, String title) {
        this.kind = kind;
        this.data = data;
        this.contact = data;
        this.title = title;
    }
}
