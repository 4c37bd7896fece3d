/*
 * Rebuilds every row of the Me tab adapter from one StickerPickerState snapshot and then notifies
 * the adapter. The rows are, in order: a session row, a separator, a "my channels" header with a
 * "more" link, one row per channel, a refresh row, a separator, a settings header, an optional
 * wallet row, one row per menu item and a closing start row.
 */
package com.welbetia.ui.fragments;

import android.content.Context;
import android.content.Intent;

import com.zennonix.app.R;
import com.welbetia.bali.ui.channels.ChannelsMainActivity;
import com.welbetia.model.Channel;
import com.welbetia.ui.adapters.MeTabAdapter;
import com.welbetia.ui.model.UiEvent;
import com.welbetia.ui.picker.StickerPickerState;

import java.util.ArrayList;
import java.util.List;

public final class MeTabListUpdater implements Runnable {
    final MeTabFragment fragment;
    final StickerPickerState state;

    public MeTabListUpdater(MeTabFragment meTabFragment, StickerPickerState stickerPickerState) {
        this.fragment = meTabFragment;
        this.state = stickerPickerState;
    }

    @Override
    public final void run() {
        // Skips the rebuild when the fragment has no live activity, since getString and getContext
        // below need one.
        if (this.fragment.isAdded() && !this.fragment.isDetached() && this.fragment.getActivity() != null) {
            MeTabAdapter adapter = this.fragment.adapter;
            List rows = new ArrayList();
            rows.add(new UiEvent.ContactEvent(this.state.session));
            rows.add(new UiEvent.ClearEvent());
            String title = this.fragment.getString(R.string.my_channels).toUpperCase();
            String more = this.fragment.getString(R.string.more).toUpperCase();
            Context context = this.fragment.getContext();
            Intent intent = new Intent(context, ChannelsMainActivity.class);
            // The extra makes ChannelsMainActivity open on page 1.
            intent.putExtra("Open Channel with selected page", 1);
            rows.add(new UiEvent.IntentEvent(title, more, intent));
            for (Channel channel : this.state.packs) {
                rows.add(new UiEvent.ConversationEvent(channel));
            }
            rows.add(new UiEvent.RefreshEvent());
            rows.add(new UiEvent.ClearEvent());
            rows.add(new UiEvent.IntentEvent(this.fragment.getString(R.string.settings).toUpperCase()));
            if (this.state.selectedPack != null) {
                rows.add(new UiEvent.ItemSelectedEvent(this.state.selectedPack));
            }
            for (StickerPickerState.MenuItem menuItem : this.state.items) {
                rows.add(new UiEvent.ProfileEvent(menuItem));
            }
            rows.add(new UiEvent.StartEvent());
            // The whole list is swapped, so a full data-set change is reported instead of ranges.
            adapter.items = rows;
            adapter.notifyDataSetChanged();
        }
    }
}
