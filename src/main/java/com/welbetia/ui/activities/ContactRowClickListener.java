/*
 * Handles a tap anywhere on a contact row with the same toggle as the checkbox listener, so the
 * row and its checkbox behave alike. It flips the uri in the activity's selection, refreshes the
 * selected strip, updates the subtitle and scrolls the strip to its end.
 */
package com.welbetia.ui.activities;

import android.text.TextUtils;
import android.view.View;

import com.zennonix.app.AppLogger;

final class ContactRowClickListener implements View.OnClickListener {
    final ContactViewHolder viewHolder;
    final String uri;


    ContactRowClickListener(ContactViewHolder viewHolder, String uri) {
        this.viewHolder = viewHolder;
        this.uri = uri;
    }

    @Override
    public final void onClick(View view) {
        if (!TextUtils.isEmpty(this.uri)) {
            if (viewHolder.adapter.activity.selectedUris != null) {
                // The uri's presence decides the direction. Because selectedUris is a
                // LinkedHashSet, a newly added uri goes at the end, which is why the scroll below
                // targets size - 1.
                if (viewHolder.adapter.activity.selectedUris.contains(uri)) {
                    viewHolder.adapter.activity.selectedUris.remove(uri);
                    viewHolder.adapter.activity.selectedAdapter.notifyDataSetChanged();
                    viewHolder.checkBox.setChecked(false);
                } else {
                    viewHolder.adapter.activity.selectedUris.add(uri);
                    viewHolder.checkBox.setChecked(true);
                    viewHolder.adapter.activity.selectedAdapter.notifyDataSetChanged();
                }
                viewHolder.adapter.activity.updateSubtitle();
                // Only scroll when something is still selected, since size - 1 would be -1 for an
                // empty set.
                if (!viewHolder.adapter.activity.selectedUris.isEmpty()) {
                    viewHolder.adapter.activity.mSelectedContactRecyclerVew.smoothScrollToPosition(viewHolder.adapter.activity.selectedUris.size() - 1);
                }
            } else {
                AppLogger.logWarning("mSelectedUris is null");
            }

        }
    }
}
