package com.welbetia.util;

import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.util.directory.DirectoryUser;

/**
 * A row of the enterprise searches: either one of the user's contacts or a person found in the
 * enterprise directory, read through the same getters.
 */
public final class EnterpriseUser {

    public enum Kind {
        CONTACT,
        DIRECTORY
    }

    public final Kind kind;
    public final Contact2 contact;
    public final DirectoryUser directoryUser;

    public EnterpriseUser(Contact2 contact) {
        this.kind = Kind.CONTACT;
        this.contact = contact;
        this.directoryUser = null;
    }

    public EnterpriseUser(DirectoryUser directoryUser) {
        this.kind = Kind.DIRECTORY;
        this.contact = directoryUser.contact;
        this.directoryUser = directoryUser;
    }

    public String getDisplayName() {
        return kind == Kind.CONTACT ? MessageFormatter.rawDisplayName(contact) : directoryUser.displayName;
    }

    /**
     * A contact's e-mail is its first tag when that is an address; a directory user's is the
     * directory's.
     */
    public String getEmail() {
        if (kind == Kind.DIRECTORY) {
            return directoryUser.email;
        }
        String tag = MessageFormatter.firstTag(contact);
        return tag != null && android.util.Patterns.EMAIL_ADDRESS.matcher(tag).matches() ? tag : "";
    }

    public String getPin() {
        return kind == Kind.CONTACT ? contact.pin : directoryUser.pin;
    }

    public long getRegId() {
        return kind == Kind.CONTACT ? contact.regId : directoryUser.regId;
    }

    /**
     * The user's uri; null for a directory user the core hasn't given one, who is then named by
     * registration id and PIN.
     */
    public String getUserUri() {
        String uri = kind == Kind.CONTACT ? contact.uri : directoryUser.userUri;
        return uri == null || uri.isEmpty() ? null : uri;
    }

    /**
     * What an invitation to this person goes to: the PIN when it is known, else the e-mail.
     */
    public String getInviteAddress() {
        String pin = getPin();
        return InviteHelper.isPin(pin) ? pin : getEmail();
    }

    /**
     * Tells rows apart: a contact by its uri, a directory user by its registration id.
     */
    public String getId() {
        return kind == Kind.CONTACT ? "contact:" + contact.uri : "directory:" + directoryUser.regId;
    }
}
