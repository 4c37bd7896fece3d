/*
 * Builds each next gallery state from a copy of the current one and a single event, changing only
 * the fields that event concerns. Because the copy drops toasts, any event other than a toast or
 * an error clears the toast shown before. Picked items are matched by file path, not by object.
 * After ShowMediaEvent, SelectEvent and SetItemsEvent, markSelection rewrites every shown item's
 * tick and each album's count from the picked list.
 */
package com.welbetia.gallery.state;

import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.ui.events.GalleryEvent;
import com.welbetia.ui.state.Reducer;

import java.util.Iterator;
import java.util.List;

/**
 * Applies the gallery events. The selection rules (limits, a single video) are checked by the
 * screen before it sends a SelectEvent; here a SelectEvent always toggles its item.
 */
public final class GalleryReducer implements Reducer<GalleryLoader, GalleryEvent> {

    @Override
    public GalleryLoader reduce(GalleryLoader currentState, GalleryEvent action) {
        final GalleryLoader.Builder next = new GalleryLoader.Builder(currentState);
        if (action instanceof GalleryEvent.SelectionLimitEvent) {
            next.maxSelection = ((GalleryEvent.SelectionLimitEvent) action).maxSelection;
        } else if (action instanceof GalleryEvent.ShowMediaEvent) {
            final GalleryEvent.ShowMediaEvent show = (GalleryEvent.ShowMediaEvent) action;
            if (show.isVideo) {
                next.videoAlbums = show.albums;
            } else {
                next.photoAlbums = show.albums;
            }
            next.albums = show.albums;
            // Re-marks the newly shown albums so that items picked on the other tab, or set before
            // the load, stay ticked.
            markSelection(show.albums, next.selectedItems);
        } else if (action instanceof GalleryEvent.ItemSelectedEvent) {
            next.currentAlbum = ((GalleryEvent.ItemSelectedEvent) action).album;
            // The title becomes the opened album's name; BackEvent restores the default.
            next.title = next.currentAlbum.name;
        } else if (action instanceof GalleryEvent.SelectEvent) {
            toggle(((GalleryEvent.SelectEvent) action).item, next.selectedItems);
            markSelection(next.albums, next.selectedItems);
        } else if (action instanceof GalleryEvent.SetItemsEvent) {
            for (GalleryItem.MediaItem item : ((GalleryEvent.SetItemsEvent) action).items) {
                // An item whose path is already picked is skipped, so repeating the same paths
                // adds nothing.
                if (indexOf(next.selectedItems, item.path) < 0) {
                    item.selected = true;
                    next.selectedItems.add(item);
                }
            }
            markSelection(next.albums, next.selectedItems);
        } else if (action instanceof GalleryEvent.ToastEvent) {
            next.firstToast = ((GalleryEvent.ToastEvent) action).text;
        } else if (action instanceof GalleryEvent.ErrorEvent) {
            next.secondToast = ((GalleryEvent.ErrorEvent) action).text;
        } else if (action instanceof GalleryEvent.ViewEvent) {
            next.finished = true;
        } else if (action instanceof GalleryEvent.CancelEvent) {
            // Cancel and the back step from the album list both empty the selection before
            // finishing, unlike ViewEvent, which keeps it.
            next.selectedItems.clear();
            next.finished = true;
        } else if (action instanceof GalleryEvent.BackEvent) {
            if (next.currentAlbum != null) {
                next.currentAlbum = null;
                next.title = "Gallery";
            } else {
                next.selectedItems.clear();
                next.finished = true;
            }
        }
        // Any other event yields a copy with only its toasts dropped.
        return next.build();
    }

    private static void toggle(GalleryItem.MediaItem item, List<GalleryItem.MediaItem> selected) {
        // Matching by path lets an item from resolveSelectedFiles and the same file loaded into an
        // album count as one pick.
        final int index = indexOf(selected, item.path);
        if (index >= 0) {
            // Both the stored instance and the passed one are unticked, since they may be
            // different objects for the same file.
            selected.remove(index).selected = false;
            item.selected = false;
        } else {
            item.selected = true;
            selected.add(item);
        }
    }

    private static int indexOf(List<GalleryItem.MediaItem> items, String path) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null path never match; -1 means the path is not picked.
            if (items.get(i).path != null && items.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /** Ticks the album entries that are picked and counts the picked ones of each album. */
    private static void markSelection(List<GalleryItem.AlbumItem> albums, List<GalleryItem.MediaItem> selected) {
        for (GalleryItem.AlbumItem album : albums) {
            int count = 0;
            for (Iterator<GalleryItem.MediaItem> it = album.mediaItems.iterator(); it.hasNext(); ) {
                final GalleryItem.MediaItem item = it.next();
                // A linear scan for each item, so the cost grows with the number of items times
                // the number of picked ones.
                item.selected = indexOf(selected, item.path) >= 0;
                if (item.selected) {
                    count++;
                }
            }
            album.selectedCount = count;
        }
    }
}
