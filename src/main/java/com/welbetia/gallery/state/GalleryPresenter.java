/*
 * Bridges the gallery store and the fragment, and reads the device's media. As a Subscriber it
 * forwards each state to the attached fragment when that fragment is itself a Subscriber. The
 * fragment is held weakly, so once it is collected, states are dropped and both media lookups
 * return empty lists. loadAlbums groups media store rows into albums by bucket, and
 * resolveSelectedFiles turns already chosen paths into picked items.
 */
package com.welbetia.gallery.state;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.ui.events.GalleryEvent;
import com.welbetia.ui.state.Store;
import com.welbetia.ui.state.Subscriber;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the gallery's store, reads the albums from the media store, and hands each new state to
 * the fragment it is attached to.
 */
public final class GalleryPresenter implements Subscriber<GalleryLoader> {
    public final Store<GalleryLoader, GalleryEvent> events;
    /**
     * Null until assigned; while it is null or its fragment has been collected, onChange forwards
     * nothing and context() yields null.
     */
    public WeakReference<Fragment> fragmentRef;
    public boolean returnPathCombine;
    /**
     * Paths recorded by resolveSelectedFiles, appended on every call and never cleared here.
     */
    public final List<String> selectedFiles = new ArrayList<>();
    public List<GalleryItem.AlbumItem> photoAlbumCache;
    public List<GalleryItem.AlbumItem> videoAlbumCache;

    /**
     * The column order fixes the cursor indices used below: 0 is the id, 1 the file path, 2 the
     * media type and 3 the bucket name.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

    public GalleryPresenter(Store<GalleryLoader, GalleryEvent> events) {
        this.events = events;
    }

    @Override
    public void onChange(GalleryLoader state) {
        final Fragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        // instanceof is false for null, so a collected fragment needs no separate check.
        if (fragment instanceof Subscriber) {
            ((Subscriber<GalleryLoader>) fragment).onChange(state);
        }
    }

    private Context context() {
        final Fragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        return fragment != null ? fragment.getContext() : null;
    }

    /**
     * The albums of the pictures (or the videos) of the media store, one per bucket, newest media
     * first in each, in the order their newest media were added.
     */
    public List<GalleryItem.AlbumItem> loadAlbums(boolean video) {
        final List<GalleryItem.AlbumItem> albums = new ArrayList<>();
        final Context context = context();
        if (context == null) {
            return albums;
        }
        // Every item of the result takes this type from the flag, not from the row's media type
        // column.
        final int mediaType = video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        final Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Keeps buckets in the order they are first met, so with rows newest first, each album's
        // first item, which gives its thumbnail, is its newest one.
        final Map<String, GalleryItem.AlbumItem> byName = new LinkedHashMap<>();
        final Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return albums;
        }
        try {
            while (cursor.moveToNext()) {
                final String path = cursor.getString(1);
                // Rows without a file path are skipped, so they never create an album.
                if (path == null) {
                    continue;
                }
                final GalleryItem.MediaItem item = new GalleryItem.MediaItem(cursor.getLong(0), path, mediaType);
                String bucket = cursor.getString(3);
                if (bucket == null) {
                    // Without a bucket name, the parent folder names the album:
                    // /sdcard/DCIM/Camera/a.jpg gives Camera, and a path with no parent gives the
                    // empty name.
                    bucket = new File(path).getParentFile() != null ? new File(path).getParentFile().getName() : "";
                }
                GalleryItem.AlbumItem album = byName.get(bucket);
                if (album == null) {
                    album = new GalleryItem.AlbumItem(bucket, item);
                    byName.put(bucket, album);
                }
                album.mediaItems.add(item);
            }
        } finally {
            // Closed in finally so that a failing row read does not leak the cursor.
            cursor.close();
        }
        albums.addAll(byName.values());
        return albums;
    }

    /**
     * The media store entries of the given paths, picked. A path whose file is gone or that the
     * media store does not know is left out.
     */
    public List<GalleryItem.MediaItem> resolveSelectedFiles(String[] paths) {
        final List<GalleryItem.MediaItem> items = new ArrayList<>();
        final Context context = context();
        for (String path : paths) {
            if (path == null || !new File(path).exists()) {
                continue;
            }
            GalleryItem.MediaItem item = null;
            // Without a context no lookup happens, so every path is left out.
            if (context != null) {
                // Looks the path up among all external media files, matching the stored file path
                // exactly; only the first row is used.
                final Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        PROJECTION, MediaStore.Files.FileColumns.DATA + "=?", new String[]{path}, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // Unlike loadAlbums, the media type comes from the row, so a path may
                            // yield a picture or a video.
                            item = new GalleryItem.MediaItem(cursor.getLong(0), path, cursor.getInt(2));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            if (item != null) {
                item.selected = true;
                items.add(item);
                selectedFiles.add(path);
            }
        }
        return items;
    }

    /** How many of the items are videos (or, with videos false, pictures). */
    public static int countItems(List<GalleryItem.MediaItem> items, boolean videos) {
        int count = 0;
        for (GalleryItem.MediaItem item : items) {
            // With videos false, this counts every item that is not a video, whatever its other
            // media type.
            if (item.isVideo() == videos) {
                count++;
            }
        }
        return count;
    }

    /** A toast of the given text, or null once the fragment is gone. */
    public static GalleryEvent buildToast(WeakReference<Fragment> fragmentRef, int textId) {
        final Fragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        return fragment != null ? new GalleryEvent.ToastEvent(fragment.getString(textId)) : null;
    }
}
