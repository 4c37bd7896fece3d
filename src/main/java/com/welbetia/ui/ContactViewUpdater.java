package com.welbetia.ui;

import android.app.Activity;
import android.content.Context;

import com.zennonix.app.PYK.ContactItem;
import com.welbetia.invite.InviteHelper;
import com.welbetia.util.ContactNavigator;

/**
 * A row of the start chat list for one contact: it shows the contact's name and avatar, and a
 * tap opens the chat with a messenger user, or invites an address book contact that isn't on the messenger.
 */
public final class ContactViewUpdater extends ViewUpdater {
    public final ContactItem contactItem;

    public ContactViewUpdater(ContactItem contactItem) {
        this.contactItem = contactItem;
    }

    @Override
    public String getName() {
        return contactItem.getDisplayName();
    }

    @Override
    public void applyToContext(Context context) {
        if (contactItem.contact != null) {
            ContactNavigator.openChat(context, contactItem.contact.uri);
        } else if (contactItem.localContact != null && context instanceof Activity) {
            InviteHelper.getInstance(context).sendInvite(contactItem.localContact, (Activity) context);
        }
    }

    @Override
    public void applyToInlineImage(InlineImageTextView v) {
        v.setText(getName());
    }

    @Override
    public void applyToAvatar(MultiAvatarView v) {
        if (contactItem.contact != null) {
            v.setContent(contactItem.contact);
        }
    }
}
