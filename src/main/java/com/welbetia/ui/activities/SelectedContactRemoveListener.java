/*
 * Handles the cancel button on a selected contact's avatar by dropping that uri from the shared
 * selection. It then refreshes both lists and the subtitle.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.zennonix.app.AppLogger;

final class SelectedContactRemoveListener implements View.OnClickListener {
    final SelectedContactViewHolder viewHolder;
    final String uri;

    SelectedContactRemoveListener(SelectedContactViewHolder viewHolder, String uri) {
        this.viewHolder = viewHolder;
        this.uri = uri;
    }

    @Override
    public final void onClick(View view) {
        if (view != null) {
            // Only a uri that is still selected is removed; otherwise a warning is logged and
            // nothing changes.
            if (viewHolder.adapter.activity.selectedUris != null && viewHolder.adapter.activity.selectedUris.contains(this.uri)) {
                viewHolder.adapter.activity.selectedUris.remove(this.uri);
                // Both adapters are refreshed, so the main list's checkbox clears and the strip
                // loses the avatar.
                viewHolder.adapter.activity.contactAdapter.notifyDataSetChanged();
                viewHolder.adapter.activity.selectedAdapter.notifyDataSetChanged();
                viewHolder.adapter.activity.updateSubtitle();
            } else {
                AppLogger.logWarning("mSelectedUris is null");
            }
        }
    }
}
