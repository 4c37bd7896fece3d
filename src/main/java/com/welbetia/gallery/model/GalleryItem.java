package com.welbetia.gallery.model;

import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the gallery: one picture or video of the media store, or an album (a media store
 * bucket) holding them. An album shows the thumbnail of its first item, so it carries that item's
 * id, path and media type.
 */
public abstract class GalleryItem {
    public final long id;
    public final String path;
    public final int mediaType;

    protected GalleryItem(long id, String path, int mediaType) {
        this.id = id;
        this.path = path;
        this.mediaType = mediaType;
    }

    public final boolean isVideo() {
        return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    public static final class MediaItem extends GalleryItem {
        public boolean selected;

        public MediaItem(long id, String path, int mediaType) {
            super(id, path, mediaType);
        }
    }

    public static final class AlbumItem extends GalleryItem {
        public final String name;
        public final List<MediaItem> mediaItems = new ArrayList<>();
        public int selectedCount;

        public AlbumItem(String name, MediaItem first) {
            super(first.id, first.path, first.mediaType);
            this.name = name;
        }
    }
}
