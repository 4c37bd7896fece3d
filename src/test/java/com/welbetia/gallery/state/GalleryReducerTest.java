/*
 * Feeds GalleryEvents through a GalleryReducer one at a time; each reduce call takes the previous
 * GalleryLoader state and returns the next. The tests then check the selection, title, toast and
 * finished flag. Selection flags and counts are also written onto the MediaItem and AlbumItem
 * objects themselves, so the tests read those objects directly.
 */
package com.welbetia.gallery.state;

import android.provider.MediaStore;

import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.ui.events.GalleryEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GalleryReducerTest {
    private static final int IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private final GalleryReducer reducer = new GalleryReducer();

    /**
     * The first item goes to the constructor, and then all items, the first included, are added to
     * mediaItems; calling this with no items throws on items[0].
     */
    private static GalleryItem.AlbumItem album(String name, GalleryItem.MediaItem... items) {
        GalleryItem.AlbumItem album = new GalleryItem.AlbumItem(name, items[0]);
        Collections.addAll(album.mediaItems, items);
        return album;
    }

    @Test
    public void twoPicturesPickedInAnAlbumComeBackWhenConfirmed() {
        GalleryItem.MediaItem a = new GalleryItem.MediaItem(1, "/sdcard/DCIM/a.jpg", IMAGE);
        GalleryItem.MediaItem b = new GalleryItem.MediaItem(2, "/sdcard/DCIM/b.jpg", IMAGE);
        GalleryItem.MediaItem c = new GalleryItem.MediaItem(3, "/sdcard/DCIM/c.jpg", IMAGE);
        GalleryItem.AlbumItem camera = album("Camera", a, b, c);
        List<GalleryItem.AlbumItem> albums = new ArrayList<>();
        albums.add(camera);

        GalleryLoader state = new GalleryLoader.Builder().build();
        // A limit of 10 leaves room for all three pictures, so no pick is refused here.
        state = reducer.reduce(state, new GalleryEvent.SelectionLimitEvent(10));
        state = reducer.reduce(state, new GalleryEvent.ShowMediaEvent(albums, false));
        // Opening the album sets the state's title to the album's name.
        state = reducer.reduce(state, new GalleryEvent.ItemSelectedEvent(camera));
        assertEquals("Camera", state.title);
        // Picks a, c and then b twice: the second pick of b undoes the first, which leaves a and c
        // selected and a count of 2.
        state = reducer.reduce(state, new GalleryEvent.SelectEvent(a));
        state = reducer.reduce(state, new GalleryEvent.SelectEvent(c));
        state = reducer.reduce(state, new GalleryEvent.SelectEvent(b));
        state = reducer.reduce(state, new GalleryEvent.SelectEvent(b));
        assertEquals(2, camera.selectedCount);
        assertFalse(b.selected);

        // Going back from the album clears the current album but does not finish.
        state = reducer.reduce(state, new GalleryEvent.BackEvent());
        assertNull(state.currentAlbum);
        assertFalse(state.finished);
        // ViewEvent finishes the picker, and the selection comes back in pick order, a before c.
        state = reducer.reduce(state, new GalleryEvent.ViewEvent());
        assertTrue(state.finished);
        assertEquals("/sdcard/DCIM/a.jpg", state.selectedItems.get(0).path);
        assertEquals("/sdcard/DCIM/c.jpg", state.selectedItems.get(1).path);
        // For these two images, countItems gives 2 with false and 0 with true.
        assertEquals(2, GalleryPresenter.countItems(state.selectedItems, false));
        assertEquals(0, GalleryPresenter.countItems(state.selectedItems, true));
    }

    @Test
    public void toastsShowOnceAndCancelDropsTheSelection() {
        GalleryItem.MediaItem clip = new GalleryItem.MediaItem(9, "/sdcard/Movies/clip.mp4", VIDEO);
        GalleryLoader state = new GalleryLoader.Builder().build();
        state = reducer.reduce(state, new GalleryEvent.SelectEvent(clip));
        // The toast text is kept as firstToast.
        state = reducer.reduce(state, new GalleryEvent.ToastEvent("one video only"));
        assertEquals("one video only", state.firstToast);
        // Cancel clears the toast, finishes the picker and empties the selection that the video
        // pick made.
        state = reducer.reduce(state, new GalleryEvent.CancelEvent());
        assertNull(state.firstToast);
        assertTrue(state.finished);
        assertTrue(state.selectedItems.isEmpty());
    }
}
