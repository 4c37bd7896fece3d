/*
 * Lists the public stickerPacks, drawing each one in a StickerPackView that uses the layout passed
 * in. A click reads the holder's current adapter position and bound pack and passes both to the
 * click listener. Changes to stickerPacks appear only after the adapter is notified, because
 * getItemCount and binding read the list directly.
 */
package com.welbetia.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.store.dataobjects.WebStickerPack;
import com.welbetia.ui.StickerPackView;
import com.welbetia.ui.viewholders.StickerPackViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The packs of one featured row, each drawn by a StickerPackView of the given layout.
 */
public class StickerPackAdapter extends RecyclerView.Adapter<StickerPackViewHolder> {
    public List<WebStickerPack> stickerPacks = new ArrayList<>();

    private final Context context;
    private final StickerPackViewHolder.StickerPackClickListener clickListener;
    private final int layoutRes;

    public StickerPackAdapter(Context context, RecyclerView recyclerView,
                              StickerPackViewHolder.StickerPackClickListener clickListener, int layoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getItemCount() {
        return stickerPacks.size();
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StickerPackView view = new StickerPackView(context);
        // The layout is set before the holder wraps the view, so every row of this adapter uses
        // the same layout.
        view.setLayoutRes(layoutRes);
        final StickerPackViewHolder holder = new StickerPackViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A click does nothing if it lands during a pending change, when the position is
                // NO_POSITION, or on a holder with no pack bound yet.
                if (position != RecyclerView.NO_POSITION && holder.getPack() != null) {
                    clickListener.onStickerPackClicked(holder.getPack(), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(StickerPackViewHolder holder, int position) {
        holder.bind(stickerPacks.get(position));
    }
}
