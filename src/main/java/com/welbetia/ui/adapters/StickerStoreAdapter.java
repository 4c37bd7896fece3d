/*
 * Shows the public packs list of a sticker store page. Each row is a StickerPackView built in code
 * with the given layout. Binding fetches the pack through getItem, which returns it as an Object,
 * and casts it back. A click passes the holder's bound pack and current position to the listener.
 * The list is read directly, so changes to it appear only after the adapter is notified.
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
 * The packs of a sticker store page, each drawn by a StickerPackView of the given layout.
 */
public class StickerStoreAdapter extends RecyclerView.Adapter<StickerPackViewHolder> {
    public List<WebStickerPack> packs = new ArrayList<>();

    private final Context context;
    private final StickerPackViewHolder.OnStickerPackClickListener clickListener;
    private final int layoutRes;

    public StickerStoreAdapter(Context context, RecyclerView stickerPacksGrid,
                               StickerPackViewHolder.OnStickerPackClickListener clickListener, int layoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.layoutRes = layoutRes;
    }

    /**
     * Returns the same pack as getStickerPack, but typed as Object, so an index outside packs
     * throws here too.
     */
    public Object getItem(int position) {
        return getStickerPack(position);
    }

    public WebStickerPack getStickerPack(int position) {
        return packs.get(position);
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StickerPackView view = new StickerPackView(context);
        // Setting the layout before the holder exists means every row in this store uses one
        // layout.
        view.setLayoutRes(layoutRes);
        final StickerPackViewHolder holder = new StickerPackViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Clicks are ignored while the position is NO_POSITION or when no pack has been
                // bound to the holder.
                if (position != RecyclerView.NO_POSITION && holder.getPack() != null) {
                    clickListener.onStickerPackClick(holder.getPack(), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(StickerPackViewHolder holder, int position) {
        // The cast back to WebStickerPack always holds, because getItem returns the element of
        // packs at that position.
        holder.bind((WebStickerPack) getItem(position));
    }
}
