/*
 * Handles a tap on one row of the liked-contacts list by opening that contact's profile, reaching
 * the activity through the holder's adapter.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.welbetia.model.Contact2;
import com.welbetia.util.ContactNavigator;

final class ContactClickListener implements View.OnClickListener {

    final LikedContactViewHolder holder;
    final Contact2 contact;

    ContactClickListener(LikedContactViewHolder holder, Contact2 contact) {
        this.holder = holder;
        this.contact = contact;
    }

    @Override
    public final void onClick(View v) {
        // The contact is captured when the row is bound, and each bind attaches a new listener.
        ContactNavigator.openProfile(holder.adapter.activity, contact.uri);
    }
}
