package com.welbetia.bali.ui.feed;

import android.app.Activity;
import android.view.Menu;

import com.welbetia.model.Contact2;
import com.welbetia.model.SharedPhoto;
import com.welbetia.util.ContactNavigator;

/**
 * View model for displaying a contact's update (a shared picture, a new avatar or status) on the
 * updates screen. Ordered by the update's timestamp.
 */
public final class ContactFeedItem extends FeedItem {
    public final SharedPhoto photo;
    public final Contact2 contact;

    public ContactFeedItem(SharedPhoto photo, Contact2 contact) {
        super(FeedItemType.CONTACT, photo.timestamp);
        this.photo = photo;
        this.contact = contact;
    }

    @Override public final String getId() {
        return photo.id;
    }

    /**
     * A tap on the row opens the contact's profile.
     */
    @Override public final void open(Activity activity) {
        ContactNavigator.openProfile(activity, contact.uri);
    }

    @Override public final String getTitle(Activity activity) {
        return contact.displayName;
    }

    @Override public final Integer[] getMenuFlags() {
        return new Integer[0];
    }

    @Override public final void addMenuItems(Menu menu, Activity activity) {
    }

    @Override public final boolean onMenuItemClicked(int itemId, Activity activity) {
        return false;
    }

    /**
     * The update's caption is what the long-press menu copies.
     */
    @Override public final String getCopyText() {
        return photo.caption;
    }

    public final SharedPhoto getUpdate() {
        return photo;
    }
}
