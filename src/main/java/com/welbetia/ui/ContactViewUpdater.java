package com.welbetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zennonix.app.Alaska;
import com.zennonix.app.PYK.ContactItem;
import com.zennonix.app.R;
import com.welbetia.invite.InviteHelper;
import com.welbetia.ui.activities.StartChatActivity;
import com.welbetia.util.ContactNavigator;

/**
 * A row of the start chat list for one contact: it shows the contact's name and avatar, and a
 * tap opens the chat with a messenger user, or invites an address book contact that isn't on the messenger.
 * StartChatActivity's placeholder rows (told apart by their uris) show their labels, and a tap gives
 * the caller (MainActivity, request 1) the result that asks for their screen.
 */
public final class ContactViewUpdater extends ViewUpdater {
    public final ContactItem contactItem;

    public ContactViewUpdater(ContactItem contactItem) {
        this.contactItem = contactItem;
    }

    /** The label of StartChatActivity's placeholder row with this uri, or 0 for a contact's row. */
    private int placeholderLabel() {
        switch (contactItem.contact != null ? contactItem.contact.uri : "") {
            case "select_contact_activity_start_group_user_uri":
                return R.string.start_group_chat;
            case "select_contact_activity_find_more_fake_user_uri":
                return R.string.find_more_friends;
            case "select_contact_activity_find_more_cloud_ds_user_uri":
                return R.string.cloud_directory_contact_add_coworkers;
            default:
                return 0;
        }
    }

    @Override
    public String getName() {
        return placeholderLabel() != 0 ? Alaska.getAppContext().getString(placeholderLabel()) : contactItem.getDisplayName();
    }

    @Override
    public void applyToContext(Context context) {
        final int label = placeholderLabel();
        if (label == R.string.start_group_chat) {
            ((Activity) context).setResult(Activity.RESULT_OK, new Intent().putExtra("start_chat_start_group_chat", true));
        } else if (label == R.string.find_more_friends) {
            ((Activity) context).setResult(Activity.RESULT_OK, new Intent().putExtra("com.welbetia.result.show.invites.tab", true));
        } else if (label == R.string.cloud_directory_contact_add_coworkers) {
            // The coworker search starts from the text typed into the search here
            ((Activity) context).setResult(Activity.RESULT_OK, new Intent().putExtra("com.welbetia.result.show.cloud.ds.search", true)
                    .putExtra("com.welbetia.result.cloud.ds.search.text", ((StartChatActivity) context).searchView.getQuery().toString()));
        } else if (contactItem.contact != null) {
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
