/*
 * Holds and fills the views of one row in the contact list. createView inflates the row and caches
 * its avatar, name and checkbox. bind fills them for a ContactItem and attaches fresh row and
 * checkbox listeners that carry that contact's uri, and recycle resets the views for reuse.
 * createView must run before bind or recycle, because those methods use the fields it sets.
 */
package com.welbetia.ui.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zennonix.app.R;
import com.zennonix.app.PYK.ContactItem;
import com.welbetia.async.TaskException;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.adapters.BindableItem;

final class ContactViewHolder implements BindableItem<ContactItem> {
    final SelectContactsActivity.ContactsAdapter adapter;
    CheckBox checkBox;
    private View rowView;
    private AvatarView avatarView;
    private InlineImageTextView nameView;

    ContactViewHolder(SelectContactsActivity.ContactsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void bind(ContactItem item, int position) throws TaskException {
        this.avatarView.setContent(item.contact);
        this.nameView.setText(item.getDisplayName());
        final String contactUri = item.contact.uri;
        this.rowView.setOnClickListener(new ContactRowClickListener(this, contactUri));
        // The checked state is recomputed from the activity's selection on every bind, so a reused
        // row never shows the previous contact's state.
        this.checkBox.setChecked(this.adapter.activity.selectedUris.contains(contactUri));
        // New listeners are made on each bind so every click acts on the uri of the contact shown
        // now.
        this.checkBox.setOnClickListener(new ContactCheckClickListener(this, contactUri));
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        this.rowView = inflater.inflate(R.layout.item_contacts, parent, false);
        this.avatarView = (AvatarView) this.rowView.findViewById(R.id.contact_avatar);
        this.nameView = (InlineImageTextView) this.rowView.findViewById(R.id.contact_name);
        this.checkBox = (CheckBox) this.rowView.findViewById(R.id.contact_checkbox);
        return this.rowView;
    }

    @Override
    public final void recycle() {
        this.avatarView.clear();
        this.nameView.setText(null);
        // The checkbox is cleared here, but bind sets it again from selectedUris.
        this.checkBox.setChecked(false);
    }
}
