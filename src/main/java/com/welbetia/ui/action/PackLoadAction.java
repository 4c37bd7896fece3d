package com.welbetia.ui.action;

import com.welbetia.store.dataobjects.WebStickerPack;
import com.welbetia.ui.picker.PackLoadState;
import com.welbetia.ui.state.Action;
import com.welbetia.ui.state.Reducer;

import java.util.List;

/**
 * Steps of loading a sticker pack list page by page.
 */
public abstract class PackLoadAction implements Action {

    private PackLoadAction() {
    }

    /**
     * A page request went out.
     */
    public static final class Started extends PackLoadAction {
    }

    /**
     * A page arrived: its packs are appended and the page count grows by one.
     */
    public static final class Loaded extends PackLoadAction {
        final List<WebStickerPack> packs;
        final long timestamp;
        final boolean hasMore;

        public Loaded(List<WebStickerPack> packs, long timestamp, boolean hasMore) {
            this.packs = packs;
            this.timestamp = timestamp;
            this.hasMore = hasMore;
        }
    }

    /**
     * A page request failed; the packs loaded so far stay.
     */
    public static final class Failed extends PackLoadAction {
    }

    public static final class PackLoadReducer implements Reducer<PackLoadState, PackLoadAction> {
        @Override
        public PackLoadState reduce(PackLoadState state, PackLoadAction action) {
            PackLoadState.Builder next = state.toBuilder();
            if (action instanceof Started) {
                next.status = PackLoadState.LoadStatus.Loading;
            } else if (action instanceof Loaded) {
                Loaded loaded = (Loaded) action;
                next.status = PackLoadState.LoadStatus.Loaded;
                next.addPacks(loaded.packs);
                next.page = state.page + 1;
                next.hasMore = loaded.hasMore;
                next.timestamp = Math.max(state.timestamp, loaded.timestamp);
            } else if (action instanceof Failed) {
                next.status = PackLoadState.LoadStatus.Error;
            }
            return next.build();
        }
    }
}
