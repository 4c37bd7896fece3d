package com.welbetia.ui.events;

import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.ui.state.Action;

import java.util.List;

/**
 * What the gallery screen asks of its store. GalleryReducer turns each one into the next
 * GalleryLoader state.
 */
public abstract class GalleryEvent implements Action {

    /** The user confirmed the selection. */
    public static final class ViewEvent extends GalleryEvent {
    }

    /** The user left the gallery without picking. */
    public static final class CancelEvent extends GalleryEvent {
    }

    /** Back: from an album to the album list, from the album list out of the gallery. */
    public static final class BackEvent extends GalleryEvent {
    }

    /** An album was opened. */
    public static final class ItemSelectedEvent extends GalleryEvent {
        public final GalleryItem.AlbumItem album;

        public ItemSelectedEvent(GalleryItem.AlbumItem album) {
            this.album = album;
        }
    }

    /** A picture or video was ticked or unticked. */
    public static final class SelectEvent extends GalleryEvent {
        public final GalleryItem.MediaItem item;

        public SelectEvent(GalleryItem.MediaItem item) {
            this.item = item;
        }
    }

    /** Files chosen before the gallery opened. */
    public static final class SetItemsEvent extends GalleryEvent {
        public final List<GalleryItem.MediaItem> items;

        public SetItemsEvent(List<GalleryItem.MediaItem> items) {
            this.items = items;
        }
    }

    public static final class SelectionLimitEvent extends GalleryEvent {
        public final int maxSelection;

        public SelectionLimitEvent(int maxSelection) {
            this.maxSelection = maxSelection;
        }
    }

    /** The albums of the photo tab or of the video tab. */
    public static final class ShowMediaEvent extends GalleryEvent {
        public final List<GalleryItem.AlbumItem> albums;
        public final boolean isVideo;

        public ShowMediaEvent(List<GalleryItem.AlbumItem> albums, boolean isVideo) {
            this.albums = albums;
            this.isVideo = isVideo;
        }
    }

    public static final class ToastEvent extends GalleryEvent {
        public final String text;

        public ToastEvent(String text) {
            this.text = text;
        }
    }

    public static final class ErrorEvent extends GalleryEvent {
        public final String text;

        public ErrorEvent(String text) {
            this.text = text;
        }
    }
}
