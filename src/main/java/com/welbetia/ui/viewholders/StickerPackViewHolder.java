package com.welbetia.ui.viewholders;

import android.support.v7.widget.RecyclerView;

import com.welbetia.store.dataobjects.WebStickerPack;
import com.welbetia.ui.StickerPackView;

/**
 * One sticker pack of a store list.
 */
public class StickerPackViewHolder extends RecyclerView.ViewHolder {

    /**
     * Told when a pack of a store page is tapped.
     */
    public interface OnStickerPackClickListener {
        void onStickerPackClick(WebStickerPack pack, int position);
    }

    /**
     * Told when a pack of a featured row is tapped.
     */
    public interface StickerPackClickListener {
        void onStickerPackClicked(WebStickerPack stickerPack, int position);
    }

    public final StickerPackView packView;
    private WebStickerPack pack;

    public StickerPackViewHolder(StickerPackView packView) {
        super(packView);
        this.packView = packView;
    }

    public void bind(WebStickerPack pack) {
        this.pack = pack;
        packView.setStickerPack(pack);
    }

    /**
     * The pack last bound, null before the first.
     */
    public WebStickerPack getPack() {
        return pack;
    }
}
