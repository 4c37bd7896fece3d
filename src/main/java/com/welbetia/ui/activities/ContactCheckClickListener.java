/*
 * Toggles one contact's selection when its checkbox is tapped, reaching the owning
 * SelectContactsActivity through the view holder's adapter. After changing the shared selectedUris
 * set it refreshes the selected-contacts strip, syncs the checkbox, updates the toolbar subtitle
 * and scrolls the strip to its last entry.
 */
package com.welbetia.ui.activities;

import android.text.TextUtils;
import android.view.View;

import com.zennonix.app.AppLogger;

final class ContactCheckClickListener implements View.OnClickListener {
    final ContactViewHolder viewHolder;
    final String uri;

    ContactCheckClickListener(ContactViewHolder viewHolder, String uri) {
        this.viewHolder = viewHolder;
        this.uri = uri;
    }

    @Override
    public final void onClick(View view) {
        // A null or empty uri has nothing to toggle, so the click is ignored.
        if (!TextUtils.isEmpty(this.uri)) {
            if (viewHolder.adapter.activity.selectedUris != null) {
                if (viewHolder.adapter.activity.selectedUris.contains(this.uri)) {
                    viewHolder.adapter.activity.selectedUris.remove(this.uri);
                    viewHolder.adapter.activity.selectedAdapter.notifyDataSetChanged();
                    viewHolder.checkBox.setChecked(false);
                } else {
                    viewHolder.adapter.activity.selectedUris.add(this.uri);
                    viewHolder.checkBox.setChecked(true);
                    viewHolder.adapter.activity.selectedAdapter.notifyDataSetChanged();
                }
                viewHolder.adapter.activity.updateSubtitle();
                if (!viewHolder.adapter.activity.selectedUris.isEmpty()) {
                    // Scroll to the newest position, for example index 2 when three contacts are
                    // selected; the isEmpty guard keeps an empty set from asking for position -1.
                    viewHolder.adapter.activity.mSelectedContactRecyclerVew.smoothScrollToPosition(viewHolder.adapter.activity.selectedUris.size() - 1);
                }
            } else {
                AppLogger.logWarning("mSelectedUris is null");
            }

        }
    }
}
