/*
 * Shows one selected contact in the horizontal strip. bind looks up the contact for a uri in the
 * main model, fills the avatar and raw display name, and lays a cancel button over the avatar
 * whose listener removes that uri. createView inflates the item and also records its view on the
 * adapter's itemView field.
 */
package com.welbetia.ui.activities;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.TriState;

final class SelectedContactViewHolder implements BindableItem<String> {
    final SelectContactsActivity.SelectedContactsAdapter adapter;
    private InlineImageTextView nameView;
    private AvatarView avatarView;

    SelectedContactViewHolder(SelectContactsActivity.SelectedContactsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void bind(String selectedUri, int position) throws TaskException {
        if (!TextUtils.isEmpty(selectedUri)) {
            // The views are filled only for a contact whose exists is YES and whose uri is
            // non-empty; otherwise they keep what recycle left.
            Contact2 c = Alaska.getMainModel().getContact(selectedUri);
            if (c.exists == TriState.YES && !TextUtils.isEmpty(c.uri)) {
                final SelectedContactRemoveListener removeListener = new SelectedContactRemoveListener(this, selectedUri);
                AvatarView avatar = this.avatarView;
                avatar.setContent(c);
                // Overlay a cancel button on the avatar that removes the contact from the selection
                if (!TextUtils.isEmpty(c.uri) && avatar.cancelView == null) {
                    avatar.cancelView = new ImageView(avatar.getContext());
                    avatar.cancelView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.cancelView.setImageResource(R.drawable.ic_clear);
                    avatar.cancelView.setOnClickListener(removeListener);
                    // The tag marks the overlay so it can be told apart from the avatar's other
                    // children.
                    avatar.cancelView.setTag("tag_cancel");
                    avatar.addView(avatar.cancelView);
                }
                nameView.setText(MessageFormatter.rawDisplayName(c));
            }
        }
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        // The inflated view goes in the adapter's itemView field as well as being returned; each
        // call replaces the field's value.
        this.adapter.itemView = inflater.inflate(R.layout.item_selected_contact, parent, false);
        this.nameView = (InlineImageTextView) this.adapter.itemView.findViewById(R.id.selected_contact_name);
        this.avatarView = (AvatarView) this.adapter.itemView.findViewById(R.id.selected_contact_avatar);
        return this.adapter.itemView;
    }

    @Override
    public final void recycle() {
        // The name and avatar are cleared so a reused item does not show the previous contact
        // before bind fills it.
        this.avatarView.clear();
        this.nameView.setText(null);
    }
}
