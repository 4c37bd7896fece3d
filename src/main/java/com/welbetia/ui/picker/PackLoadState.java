package com.welbetia.ui.picker;

import com.welbetia.store.dataobjects.WebStickerPack;
import com.welbetia.ui.state.State;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Paging state for loading web sticker packs. The constructor is private, so instances come only
 * from Builder.build().
 */
public final class PackLoadState implements State {

    /**
     * Status of the request for loading web packs
     */
    public LoadStatus status;

    /**
     * current page of web pack list
     */
    public int page;

    /**
     * loaded web packs for this session
     */
    public ImmutableList<WebStickerPack> loadedPacks;

    /**
     * Time when state was changed last time
     */
    public long timestamp;

    /**
     * Indicates whether more packs can be loaded
     */
    public boolean hasMore;

    /**
     * Represents sticker pack loading status
     */
    public enum LoadStatus {
        /**
         * Request was not started yet
         */
        None,
        /**
         * Request is going to be executed
         */
        Load,
        /**
         * Load request is in progress
         */
        Loading,
        /**
         * Loading has completed
         */
        Loaded,
        /**
         * Load error occurred
         */
        Error
    }

    private PackLoadState() {
    }

    /**
     * Used to derive the next state: copy every field here, change some on the builder, then
     * build. loadedPacks goes through addPacks rather than being assigned.
     */
    public Builder toBuilder() {
        Builder state = new Builder();
        state.status = this.status;
        state.page = this.page;
        state.addPacks(this.loadedPacks);
        state.hasMore = this.hasMore;
        state.timestamp = this.timestamp;
        return state;
    }

    /**
     * Builder for web pack object
     */
    public static final class Builder {

        /**
         * Status of the request for loading web packs
         */
        public LoadStatus status = LoadStatus.None;

        /**
         * current page of web pack list
         */
        public int page = 0;

        /**
         * Indicates whether more packs can be loaded
         */
        public boolean hasMore = true;

        /**
         * builder of the web pack list
         */
        private ImmutableList.Builder<WebStickerPack> packsBuilder = new ImmutableList.Builder<>();

        /**
         * Time when state was changed last time
         */
        public long timestamp = 0;

        /**
         * Returns this so calls can be chained.
         */
        public Builder addPacks(List<WebStickerPack> packs) {
            packsBuilder.addAll(packs);
            return this;
        }

        /**
         * A fresh builder gives status None, page 0, hasMore true and timestamp 0. loadedPacks is
         * taken from packsBuilder on each call.
         */
        public PackLoadState build() {
            PackLoadState state = new PackLoadState();
            state.status = status;
            state.page = page;
            state.loadedPacks = packsBuilder.build();
            state.timestamp = this.timestamp;
            state.hasMore = this.hasMore;
            return state;
        }
    }
}
