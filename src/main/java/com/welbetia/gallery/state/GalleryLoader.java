/*
 * A snapshot of the gallery screen with final fields, built through Builder. The reducer starts a
 * Builder from the current state, changes some of its fields and builds the next state. The copy
 * constructor carries every field except the two toasts, so a toast lasts for exactly one state.
 * The album lists and their items are passed along by reference, while the list of picked items is
 * copied.
 */
package com.welbetia.gallery.state;

import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.ui.state.State;

import java.util.ArrayList;
import java.util.List;

/**
 * One state of the gallery screen: the albums of each tab, the opened album (null on the album
 * list), the picked items, and what the screen must do once (toasts, finishing).
 */
public final class GalleryLoader implements State {
    public final String title;
    public final boolean showVideo;
    public final int maxSelection;
    public final List<GalleryItem.AlbumItem> photoAlbums;
    public final List<GalleryItem.AlbumItem> videoAlbums;
    /**
     * The list the screen shows now; the reducer sets it to whichever tab's list a ShowMediaEvent
     * brought.
     */
    public final List<GalleryItem.AlbumItem> albums;
    public final GalleryItem.AlbumItem currentAlbum;
    public final List<GalleryItem.MediaItem> selectedItems;
    public final boolean finished;
    public final String firstToast;
    public final String secondToast;

    GalleryLoader(Builder builder) {
        this.title = builder.title;
        this.showVideo = builder.showVideo;
        this.maxSelection = builder.maxSelection;
        this.photoAlbums = builder.photoAlbums;
        this.videoAlbums = builder.videoAlbums;
        this.albums = builder.albums;
        this.currentAlbum = builder.currentAlbum;
        this.selectedItems = builder.selectedItems;
        this.finished = builder.finished;
        this.firstToast = builder.firstToast;
        this.secondToast = builder.secondToast;
    }

    public static final class Builder {
        /**
         * This default matches the title the reducer restores when leaving an album.
         */
        public String title = "Gallery";
        public boolean showVideo;
        /**
         * With no SelectionLimitEvent, one item may be picked.
         */
        public int maxSelection = 1;
        List<GalleryItem.AlbumItem> photoAlbums = new ArrayList<>();
        List<GalleryItem.AlbumItem> videoAlbums = new ArrayList<>();
        List<GalleryItem.AlbumItem> albums = new ArrayList<>();
        GalleryItem.AlbumItem currentAlbum;
        List<GalleryItem.MediaItem> selectedItems = new ArrayList<>();
        boolean finished;
        String firstToast;
        String secondToast;

        public Builder() {
        }

        /** Starts from a state; its toasts are not carried over, as they are shown once. */
        Builder(GalleryLoader state) {
            this.title = state.title;
            this.showVideo = state.showVideo;
            this.maxSelection = state.maxSelection;
            // The album lists and their items are shared with the old state, not copied, so the
            // selection marks the reducer writes onto them are seen through both states.
            this.photoAlbums = state.photoAlbums;
            this.videoAlbums = state.videoAlbums;
            this.albums = state.albums;
            this.currentAlbum = state.currentAlbum;
            // Copied because the reducer adds to, removes from and clears this list; sharing it
            // would change the state being replaced.
            this.selectedItems = new ArrayList<>(state.selectedItems);
            this.finished = state.finished;
        }

        public Builder withImages(List<GalleryItem.AlbumItem> photoAlbums) {
            this.photoAlbums = photoAlbums;
            return this;
        }

        public Builder withVideos(List<GalleryItem.AlbumItem> videoAlbums) {
            this.videoAlbums = videoAlbums;
            return this;
        }

        public Builder withAlbums(List<GalleryItem.AlbumItem> albums) {
            this.albums = albums;
            return this;
        }

        public GalleryLoader build() {
            return new GalleryLoader(this);
        }
    }
}
