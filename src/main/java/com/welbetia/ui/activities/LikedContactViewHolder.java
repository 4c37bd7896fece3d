/*
 * Shows one liked-contact row. createView inflates the row and stores its views, and it has to run
 * before bind or recycle, which use those fields. bind looks up the contact for a user URI, fills
 * in the name, status and avatar, and attaches a click listener that opens the profile. recycle
 * clears only the avatar.
 */
package com.welbetia.ui.activities;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.Contact2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.TaskException;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.adapters.BindableItem;

final class LikedContactViewHolder implements BindableItem {

    AvatarView avatarView;
    InlineImageTextView nameView;
    TextView statusView;
    View itemView;
    final FeedsLikesContactDetailActivity.LikedContactsAdapter adapter;

    LikedContactViewHolder(FeedsLikesContactDetailActivity.LikedContactsAdapter likedContactsAdapter) {
        adapter = likedContactsAdapter;
    }

    @Override
    public final void bind(Object item, int position) throws TaskException {
        String uri = (String) item;
        Contact2 contact;
        // A negative position or empty URI leaves the row as it was, including any earlier text
        // and listener.
        if (position >= 0 && !TextUtils.isEmpty(uri)) {
            contact = Alaska.getMainModel().getContact(uri);
            nameView.setText(MessageFormatter.displayName(contact));
            // The status text is formatted with the adapter's activity as its context.
            String status = MessageFormatter.statusText(adapter.activity, contact);
            statusView.setText(status);
            avatarView.setContent(contact);
            // A fresh listener per bind ties the tap to the contact just shown.
            itemView.setOnClickListener(new ContactClickListener(this, contact));
        }
    }

    @Override
    public final View createView(LayoutInflater layoutinflater, ViewGroup viewgroup) {
        // Inflates with the application context rather than the inflater passed in, and without
        // attaching, so the caller adds the view to the parent.
        itemView = LayoutInflater.from(Alaska.getAppContext()).inflate(R.layout.item_liked_contact, viewgroup, false);
        avatarView = (AvatarView) itemView.findViewById(R.id.liked_contact_avatar_view);
        nameView = (InlineImageTextView) itemView.findViewById(R.id.liked_contact_name);
        statusView = (InlineImageTextView) itemView.findViewById(R.id.liked_contact_status);
        return itemView;
    }

    @Override
    public final void recycle() {
        // Text and the click listener stay until the next bind replaces them.
        avatarView.clear();
    }
}
