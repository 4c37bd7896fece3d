/*
 * Turns the Me tab's list of UiEvents into RecyclerView rows. getItemViewType reads each event's
 * type field, onCreateViewHolder maps that number to a layout and a MeTabBaseViewHolder subclass,
 * and onBindViewHolder hands the event at the same position to that holder. Only the setting and
 * wallet holders receive the fragment, and only the channel holder receives the image loader.
 * Because the list is public and raw, its contents are read through casts at each call.
 */
package com.welbetia.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.welbetia.ui.fragments.MeTabFragment;
import com.welbetia.ui.model.UiEvent;
import com.welbetia.ui.viewholders.metab.MeTabBaseViewHolder;
import com.welbetia.ui.viewholders.metab.MeTabEmptyViewHolder;
import com.welbetia.ui.viewholders.metab.MeTabMyChannelCreateViewHolder;
import com.welbetia.ui.viewholders.metab.MeTabMyChannelViewHolder;
import com.welbetia.ui.viewholders.metab.MeTabSectionViewHolder;
import com.welbetia.ui.viewholders.metab.MeTabSettingViewHolder;
import com.welbetia.ui.viewholders.metab.MeTabUserViewHolder;
import com.welbetia.ui.viewholders.metab.MeTabVersionViewHolder;
import com.welbetia.ui.viewholders.metab.MeTabWalletViewHolder;
import com.welbetia.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the Me tab, one per event the tab lays out (the user, section titles, the user's
 * channels, "create a channel", the settings entries, the wallet, the version); each event's type
 * is its row's view type.
 */
public final class MeTabAdapter extends RecyclerView.Adapter<MeTabBaseViewHolder> {
    private final MeTabFragment fragment;
    /**
     * Passed only to channel rows, the ones that load pictures.
     */
    private final ImageLoader imageLoader;
    /**
     * The events shown, in order; the tab replaces the whole list and then tells the adapter.
     */
    public List items = new ArrayList();

    public MeTabAdapter(MeTabFragment fragment, ImageLoader imageLoader) {
        this.fragment = fragment;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The cast has no check, so every element of items must be a UiEvent. For example, an
        // event of type 6 at position 0 gives view type 6, which creates a channel row.
        return ((UiEvent) items.get(position)).type;
    }

    @Override
    public MeTabBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Types 1, 3 to 7 and 9 each get their own holder. Any other number, such as 2 or 8, falls
        // through to the empty row.
        switch (viewType) {
            case 1:
                return new MeTabUserViewHolder(inflater.inflate(R.layout.me_tab_item_user, parent, false));
            case 3:
                return new MeTabSectionViewHolder(inflater.inflate(R.layout.me_tab_item_section, parent, false));
            case 4:
                return new MeTabSettingViewHolder(inflater.inflate(R.layout.me_tab_item_setting, parent, false), fragment);
            case 5:
                return new MeTabVersionViewHolder(inflater.inflate(R.layout.me_tab_item_version, parent, false));
            case 6:
                return new MeTabMyChannelViewHolder(inflater.inflate(R.layout.me_tab_item_my_channel, parent, false), imageLoader);
            case 7:
                return new MeTabMyChannelCreateViewHolder(inflater.inflate(R.layout.me_tab_item_my_channel_create, parent, false));
            // The wallet row reuses the setting row's layout but is bound by its own holder, which
            // also gets the fragment.
            case 9:
                return new MeTabWalletViewHolder(inflater.inflate(R.layout.me_tab_item_setting, parent, false), fragment);
            default:
                return new MeTabEmptyViewHolder(inflater.inflate(R.layout.me_tab_item_empty, parent, false));
        }
    }

    /**
     * The warning is silenced because items is a raw List. bind receives the same event whose type
     * chose this holder's class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(MeTabBaseViewHolder holder, int position) {
        holder.bind((UiEvent) items.get(position));
    }
}
