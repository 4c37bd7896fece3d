/*
 * Builds a grid adapter for picking images, and optionally videos, from the device's MediaStore.
 * The constructor runs a single query sorted newest first. It makes one ImagePickerItem per row,
 * appends it to allItems and groups it by bucket id in albums, whose key order becomes albumNames.
 * shownItems decides what the grid shows: album entries while it is null, or the listed items
 * otherwise; setAlbumMode and resetSelection switch between the two and update inAlbum.
 * toggleSelection keeps three things in step: the selection list, each item's selected flag, and
 * the per-album count held on that album's first item. getView draws entries from this state and
 * loads thumbnails from the shared cache or through a ThumbnailTask, registering each task in
 * pendingTasks so that a recycled view can cancel a stale load.
 */
package com.welbetia.util.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.AvatarContent;
import com.welbetia.util.AdList;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.ThreadPools;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Adapter for the image picker grid. While shownItems is null it shows one entry per album,
 * otherwise it shows the items in shownItems. allItems always holds every item from the
 * MediaStore query.
 */
public final class ImagePickerAdapter extends BaseAdapter {
    /**
     * Side of a square thumbnail in pixels: a third of the display width minus the padding on both
     * sides, passed as the target size when a loaded thumbnail is rotated.
     */
    private final int thumbnailSize;
    /**
     * Checked only when an image is selected in multi-select mode; also the initial capacity of
     * the selection list.
     */
    private final int selectionLimit;
    /**
     * Selected items in the order they were picked; null when the MediaStore query returned no
     * cursor.
     */
    final AdList<ImagePickerItem> selection;
    /**
     * When false, toggleSelection keeps at most one selected item and replaces it on each new
     * pick.
     */
    boolean multiSelect = false;
    /**
     * Read by resetSelection to choose between the album list and allItems; both branches of
     * setAlbumMode set it to false.
     */
    final ObservableValue<Boolean> inAlbum = new ObservableValue<Boolean>(false);
    /**
     * Every row of the query in cursor order, filled only by the constructor; an item's indexInAll
     * is its position here.
     */
    private final ArrayList<ImagePickerItem> allItems = new ArrayList<ImagePickerItem>();
    /**
     * Bound to the main looper, so the album label updates posted from getView run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a row view to the thumbnail task loading into it. getView adds an entry and removes it
     * on recycle, and onPostExecute removes it on completion; all of these run on the main thread.
     */
    final HashMap<View, AsyncTask> pendingTasks = new HashMap<View, AsyncTask>();
    private final Context context;
    /**
     * Null selects album mode, where getCount and getItemAt work from albumNames; setAlbumMode
     * sets it to allItems to show every item.
     */
    ArrayList<ImagePickerItem> shownItems;
    /**
     * Items grouped by bucket id, in query order. indexInAll is the position in allItems,
     * indexInAlbum the position in the album's list. The first item of each album carries the
     * album's counts.
     */
    final LinkedHashMap<String, ArrayList<ImagePickerItem>> albums = new LinkedHashMap<String, ArrayList<ImagePickerItem>>();
    /**
     * Holds bucket ids (the keys of albums), not display names, in the order each album was first
     * met; an album entry's grid position indexes into it. Null when the query returned no cursor.
     */
    final ArrayList<String> albumNames;
    /**
     * Keyed by the media id written as a decimal string, both when read in getView and when filled
     * in onPostExecute.
     */
    final ThumbnailCache thumbnailCache;

    /**
     * @param context
     *            Used for the MediaStore query, layouts and toasts
     * @param selectionLimit
     *            Maximum number of images that can be selected
     * @param thumbnailCache
     *            Cache for loaded thumbnails
     * @param videosEnabled
     *            If we allow picking videos
     */
    public ImagePickerAdapter(final Context context, final int selectionLimit,
            final ThumbnailCache thumbnailCache, final boolean videosEnabled) {
        this.context = context;
        this.thumbnailCache = thumbnailCache;

        // The display size is needed only for the thumbnail width computed below.
        final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        this.selectionLimit = selectionLimit;
        display.getSize(size);
        final Context alaskaContext = Alaska.getInstance();
        final float padding = alaskaContext.getResources().getDimension(R.dimen.image_picker_padding);
        // size.x / 3 is integer division done before the float padding is subtracted; for a width
        // of 1080 and a padding of 8 this gives 360 - 16 = 344.
        this.thumbnailSize = (int)(size.x / 3 - (padding * 2));

        /*
         * One cursor for both images and videos. Columns 0-2 are shared (id, media type, mime type),
         * columns 3-6 are read for images (path, id, bucket name, bucket id) and columns 7-10 for
         * videos (path, id, bucket name, bucket id).
         */
        final String[] indexColumns = videosEnabled ? new String[]{
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA,

                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID,

                MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID

        } : new String[]{
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA,

                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID
        };

        // The selector restricts the MEDIA_TYPE column to images, or to images or videos, so that
        // no other file types come back from the Files table.
        String selector = null;

        if (videosEnabled) {
            final StringBuilder filters = new StringBuilder();
            filters.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=")
                    .append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            filters.append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=")
                    .append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            selector = filters.toString();
        } else {
            final StringBuilder filters = new StringBuilder();
            filters.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=")
                    .append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            selector = filters.toString();

        }
        // Rows come newest first by date taken, and _ID descending breaks ties between rows with
        // an equal date taken.
        final Cursor mediaStoreItems = this.context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                indexColumns, selector, null,
                MediaStore.Files.FileColumns.DATE_TAKEN + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC");
        // Declared outside the loop and overwritten for each row.
        String bucketId;

        // With a null cursor, albumNames and selection stay null and getCount returns 0, so the
        // grid is empty.
        if (mediaStoreItems != null) {
            while (mediaStoreItems.moveToNext()) {
                // Select the correct columns based on the media type
                int idColumn;
                int pathColumn;
                int bucketNameColumn;
                int bucketIdColumn;
                // Column 1 is the media type; any row that is not an image is handled as a video.
                // The video columns 7 to 10 exist only in the videosEnabled projection, and
                // without videos the selector admits only images.
                final int imageType = mediaStoreItems.getInt(1 /* Media type */);
                final ImagePickerItem newEntry = new ImagePickerItem();

                if (imageType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    newEntry.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                    // Images take their path from column 3, the shared Files DATA column, and
                    // their id, bucket name and bucket id from columns 4 to 6.
                    idColumn = 4;
                    pathColumn = 3;
                    bucketNameColumn = 5;
                    bucketIdColumn = 6;
                } else {
                    newEntry.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                    // Videos read columns 7 to 10, which exist only when videosEnabled added them
                    // to the projection.
                    idColumn = 8;
                    pathColumn = 7;
                    bucketNameColumn = 9;
                    bucketIdColumn = 10;
                }

                bucketId = mediaStoreItems.getString(bucketIdColumn);
                newEntry.path = mediaStoreItems.getString(pathColumn);
                newEntry.mediaId = mediaStoreItems.getLong(idColumn);
                newEntry.bucketId = bucketId;
                // allItems.add runs at the end of this iteration, so indexInAll equals the item's
                // final position; the third row gets 2.
                newEntry.indexInAll = allItems.size();

                // An existing album appends the item, and indexInAlbum becomes the list size
                // before the add: an album already holding 4 items gives 4.
                if (albums.containsKey(bucketId)) {
                    newEntry.indexInAlbum = albums.get(bucketId).size();
                    albums.get(bucketId).add(newEntry);
                } else {
                    final ArrayList<ImagePickerItem> albumList = new ArrayList<ImagePickerItem>();

                    // The first item of a new album carries the album name and selection count
                    newEntry.indexInAlbum = 0;
                    newEntry.selectedCount = 0;
                    // Only an album's first item receives albumName; later items keep null,
                    // because getItemAt hands out only the first item for album entries.
                    newEntry.albumName = mediaStoreItems.getString(bucketNameColumn);
                    albumList.add(newEntry);
                    albums.put(bucketId, albumList);
                }

                allItems.add(newEntry);
            }

            // LinkedHashMap keeps insertion order, so albums are listed in the order their newest
            // item appeared in the sorted cursor.
            albumNames = new ArrayList<String>(albums.keySet());
            selection = new AdList<ImagePickerItem>(new ArrayList<ImagePickerItem>(selectionLimit));
            // The cursor is closed only on the non-null path, after every row has been read.
            mediaStoreItems.close();
        } else {
            albumNames = null;
            selection = null;
        }
    }

    @Override
    public int getCount() {
        // Album mode counts albums, item mode counts shown items, and an adapter without a cursor
        // reports 0.
        return shownItems == null ? (albumNames != null ? albumNames.size() : 0) : shownItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    /**
     * In album mode an album is represented by its first item, the one that also carries albumName
     * and selectedCount.
     */
    public ImagePickerItem getItemAt(final int position) {
        if (shownItems == null) {
            final String index = albumNames.get(position);
            // The first item of an album stands for the album and holds its total count
            final ImagePickerItem ref = albums.get(index).get(0);
            // totalCount is recomputed on each lookup from the album list size and is set only on
            // the first item.
            ref.totalCount = albums.get(index).size();
            return ref;
        } else {
            return shownItems.get(position);
        }
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so the same number names different entries in album mode
        // and item mode.
        return position;
    }

    /**
     * Toggles the selection of the given item. Returns true if the item was newly selected.
     */
    final boolean toggleSelection(final ImagePickerItem item) {
        // Stays false when the item ends up deselected or when the change is refused, so callers
        // can use the result directly as the new checked state.
        boolean result = false;

        // Allow multiple selection
        if (multiSelect) {

            // Toggle selection status
            if (item.isVideo()) {

                // The flip is computed before anything changes, so the video check below sees the
                // selection as it was before this tap.
                final boolean toggledSelection = !item.selected;

                // Counts videos already selected; at most one video may be in the selection at a
                // time.
                int videoCount = 0;
                for (final ImagePickerItem selectedItem : selection.get()) {
                    if (selectedItem.isVideo()) {
                        ++videoCount;
                    }
                }

                // Selecting a second video is refused with a toast, while deselecting is always
                // allowed. Example: one video selected and another unselected video tapped gives
                // toggledSelection true and videoCount 1, so nothing changes and false is
                // returned.
                if (toggledSelection && videoCount > 0) {
                    UiUtils.showToast(
                            context,
                            context.getString(R.string.imagepicker_single_video_only));
                } else {
                    item.selected = toggledSelection;
                    if (item.selected) {
                        // Store selected item
                        selection.add(item);
                        result = true;
                        // The album's first item holds the selected count that album entries
                        // display.
                        albums.get(item.bucketId).get(0).selectedCount++;// total number of selected item in this album
                        AppLogger.logDebug("select video at"+item.bucketId, getClass());
                    } else {
                        selection.remove(item);
                        albums.get(item.bucketId).get(0).selectedCount--;
                        AppLogger.logDebug("deselect video at"+item.bucketId, getClass());
                    }
                }
            } else {

                // Check if selection limit reach
                if (selection.get().size() >= selectionLimit
                        && !selection.get().contains(item)) {
                    // The limit blocks only new picks: contains compares paths through equals, so
                    // an already selected item can still be deselected. With a limit of 5 and 5
                    // selected, tapping an unselected image shows the toast, while tapping a
                    // selected one drops the count to 4.
                    UiUtils.showToast(context,
                            context.getString(R.string.picture_selection_limit_toast));
                } else {
                    // Flipped only after the limit check has passed.
                    item.selected = !item.selected;

                    if (item.selected) {
                        // Store selected item
                        selection.add(item);
                        // Count the selection on the album's first item
                        albums.get(item.bucketId).get(0).selectedCount++;

                        AppLogger.logDebug("select image at" + item.bucketId, getClass());
                        result = true;
                    } else {
                        selection.remove(item);
                        albums.get(item.bucketId).get(0).selectedCount--;
                        AppLogger.logDebug("deselect image at" + item.bucketId, getClass());
                    }
                }
            }
        } else {
            // Single selection
            if (!selection.get().isEmpty()) {
                // Get previously selected one
                final ImagePickerItem previous = selection.get(0);

                // Removing the previous item first keeps a single item in the selection. Tapping
                // that same item again leaves nothing selected and returns false; tapping another
                // item moves the selection to it.
                if (previous != null) {
                    // The previous item's flag and its album count are cleared before the new item
                    // is considered, so both counts stay balanced when the two share an album.
                    previous.selected = false;
                    selection.remove(previous);
                    albums.get(previous.bucketId).get(0).selectedCount--;

                    // Previous item might not be visible, so refresh the whole list
                    notifyDataSetChanged();

                    // Select newly clicked item
                    if (!previous.equals(item)) {
                        // Replace with newly selected one
                        item.selected = true;
                        selection.add(item);
                        albums.get(item.bucketId).get(0).selectedCount++;
                        // Reached only when a different item took over the selection.
                        result = true;
                    }
                } else {
                    // No previous item to clear
                    result = true;
                }
            } else {
                // Nothing to replace
                item.selected = true;
                // With an empty selection the tapped item is simply selected and counted in its
                // album.
                selection.add(item);
                albums.get(item.bucketId).get(0).selectedCount++;
                result = true;
            }
        }

        // Returns true only when the item was newly selected.
        return result;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View currentView = null;
        ViewHolder finalHolder = null;

        // A new row view gets a ViewHolder stored as its tag, so recycled views skip the
        // findViewById lookups.
        if (convertView == null) {
            // First time through, inflate a new entry
            currentView = LayoutInflater.from(context).inflate(R.layout.imagepicker_entry, null);
            finalHolder = new ViewHolder();
            currentView.setTag(finalHolder);
            finalHolder.thumbnail = (ImageView)currentView.findViewById(R.id.thumbnail);
            finalHolder.checkBox = (CheckBox)currentView.findViewById(R.id.image_checkbox);
            finalHolder.counter = (TextView)currentView.findViewById(R.id.album_counter);
            finalHolder.albumName = (TextView)currentView.findViewById(R.id.album_name);
            finalHolder.albumSubject = ((LinearLayout)currentView.findViewById(R.id.album_subject));
            finalHolder.selectedLabel = (TextView)currentView.findViewById(R.id.album_selected);
            finalHolder.background = (ImageView)currentView.findViewById(R.id.image_entry_background);
            finalHolder.videoType = (ImageView)currentView.findViewById(R.id.image_video_type);
            // The album icon is set once per inflated view, because it never changes between
            // bindings.
            currentView.findViewById(R.id.albumIcon).setBackgroundResource(R.drawable.ic_pictures_folder);
        } else {
            // A recycled view may still have a thumbnail task loading into it for its old
            // position.
            currentView = convertView;
            // Cancel the thumbnail task still pending for the recycled view
            final AsyncTask cancelledTask = pendingTasks.remove(currentView);

            // cancel(false) does not interrupt a running doInBackground, but AsyncTask then skips
            // onPostExecute, so the stale result is neither cached nor shown. loadThumbnail also
            // checks isCancelled at several points to stop early.
            if (cancelledTask != null && !cancelledTask.isCancelled()) {
                cancelledTask.cancel(false);
                AppLogger.logVerbose("ImagePickerAdapter.getView: CANCELLED task for position=" + position + " convertView=" + convertView + " oldTask=" + cancelledTask);
            }
            finalHolder = (ViewHolder)convertView.getTag();
        }
        // A final copy of the holder for the click listener and the posted runnable to capture.
        final ViewHolder holder = finalHolder;

        // Store position to verify valid match in AsyncTask
        finalHolder.thumbnail.setTag(position);
        // Must come after the tag is set, because ThumbnailTask compares against that tag.
        final ImagePickerItem item = getItemAt(position);
        finalHolder.checkBox.setChecked(item.selected);
        // The background overlay marks selected entries.
        finalHolder.background.setVisibility(item.selected ? View.VISIBLE : View.GONE);

        // The listener captures this binding's item. The checkbox then shows toggleSelection's
        // result, so a refused pick leaves it unchecked even though CheckBox toggles itself on
        // click.
        finalHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                final boolean selected = toggleSelection(item);
                holder.background.setVisibility(selected ? View.VISIBLE : View.GONE);
                holder.checkBox.setChecked(selected);
            }
        });

        // Item mode shows the checkbox and, for videos, a marker icon; the icon is cleared for
        // images because views are recycled.
        if (shownItems != null) {
            finalHolder.checkBox.setVisibility(View.VISIBLE);
            finalHolder.albumSubject.setVisibility(View.GONE);
            // Mark videos with an icon
            if (item.isVideo()) {
                finalHolder.videoType.setImageResource(R.drawable.ic_video_gallery);
            } else {
                finalHolder.videoType.setImageDrawable(null);
            }
        } else {
            // Album entry: hide the checkbox and show the album details
            finalHolder.checkBox.setVisibility(View.GONE);
            // Hidden even if the album's first item is itself selected, because the overlay would
            // misrepresent the whole album.
            finalHolder.background.setVisibility(View.GONE);
            finalHolder.albumSubject.setVisibility(View.VISIBLE);
            finalHolder.albumName.setText(item.albumName);
            finalHolder.counter.setText(String.valueOf(item.totalCount));
            finalHolder.videoType.setImageDrawable(null);

            // Posted rather than set directly, so the label is filled after getView returns and
            // reads selectedCount at the time it runs.
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    // Show how many items of this album are selected
                    if (item.selectedCount > 0) {
                        // The string resource is formatted with the album's selected count.
                        holder.selectedLabel.setText(Alaska.getInstance().getString(R.string.select_pictures_in_album, item.selectedCount));
                        holder.selectedLabel.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the label's space, so the row layout
                        // does not shift between albums.
                        holder.selectedLabel.setVisibility(View.INVISIBLE);
                    }
                }
            });
            AppLogger.logDebug(
                    "View for album -> name: " + item.albumName +
                    ", id:" + item.bucketId + ", selected num : " +
                    item.selectedCount + ", total num:" + item.totalCount + "counter string:" + finalHolder.counter.getText(),
                    getClass());
        }
        // Same key format as the put in onPostExecute, so a loaded thumbnail is found on the next
        // binding.
        final String id = Long.toString(item.mediaId);
        final AvatarContent thumbnailValue = thumbnailCache.get(id);

        // If not cached, launch AsyncTask
        if (thumbnailValue != null) {
            // On a cache hit no task is started.
            finalHolder.thumbnail.setImageDrawable(thumbnailValue.getDrawable());
        } else {
            // Clears the bitmap left from the recycled view's previous position while the new one
            // loads.
            finalHolder.thumbnail.setImageDrawable(null);
            // Read back from the tag set above for this binding.
            final int position_ = (Integer)finalHolder.thumbnail.getTag();
            final AsyncTask<Void, Void, Object> task = new ThumbnailTask(position_, position, item, currentView, finalHolder);

            // Registered before execution, so a recycle of this view can find and cancel the task.
            pendingTasks.put(currentView, task);

            // Runs on the shared image executor from ThreadPools instead of AsyncTask's default
            // serial executor.
            task.executeOnExecutor(ThreadPools.imageExecutor);
        }
        return currentView;
    }

    /**
     * A hard reset deselects everything and stays in the current mode. A soft reset only leaves
     * album mode and returns false when not in it, so the caller can handle the back action
     * itself. Returns true whenever the state changed.
     */
    public boolean resetSelection(final boolean hardReset) {

        final boolean isInAlbum = inAlbum.get();

        AppLogger.logDebug("In canResetAndResetIfSo - > " +
                "Hard reset?" + hardReset + ", is in Album?" + isInAlbum,
                getClass());

        if (hardReset) {
            // Each selected item is found again through its stored index: indexInAlbum in its
            // album's list in album mode, indexInAll in allItems otherwise. Both lists hold the
            // same object that was added to the selection.
            for (final ImagePickerItem item : selection.get()) {
                ArrayList<ImagePickerItem> superList;
                // The item is looked up in its album when in album mode, else in allItems
                if (isInAlbum) {
                    superList = albums.get(item.bucketId);
                } else {
                    superList = allItems;
                }
                if (superList != null) {
                    superList.get(isInAlbum ? item.indexInAlbum : item.indexInAll).selected = false;
                    // Clear the album's selection count
                    albums.get(item.bucketId).get(0).selectedCount = 0;
                }
            }
            // Cleared after the loop, because removing elements while iterating selection would
            // throw ConcurrentModificationException.
            selection.clear();
        } else {
            // In album mode a soft reset returns to the album list.
            if (isInAlbum) {
                shownItems = null;
                inAlbum.set(false);
            } else {
                return false;
            }
        }
        // Redraws so that checkboxes, overlays and album labels match the new state.
        notifyDataSetChanged();
        return true;
    }

    /**
     * @param inWindow
     *            If true, show the album list; otherwise show all items.
     */
    public void setAlbumMode(final boolean inWindow) {
        // true returns to the album list and false shows all items from allItems; both refresh the
        // grid and set inAlbum to false.
        if (inWindow) {
            shownItems = null;
            notifyDataSetChanged();
            inAlbum.set(false);
        } else {
            shownItems = allItems;
            notifyDataSetChanged();
            inAlbum.set(false);
        }
    }

    /**
     * Views of one picker entry.
     */
    public final class ViewHolder {
        /**
         * Its tag holds the position last bound to the row, which onPostExecute compares before
         * showing a bitmap.
         */
        ImageView thumbnail;
        CheckBox checkBox;
        TextView counter;
        TextView albumName;
        TextView selectedLabel;
        /**
         * Container for the album name, counter and label, visible only in album mode.
         */
        LinearLayout albumSubject;
        /**
         * Overlay shown over selected items in item mode.
         */
        ImageView background;
        // Small icon marking a video item
        ImageView videoType;
    }

    /**
     * Loads the thumbnail of one item in the background and puts it into the cache and the
     * entry's view.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Object> {
        /**
         * loadThumbnail does nothing when this differs from position.
         */
        private final int targetPosition;
        private final int position;
        private final ImagePickerItem item;
        private final View view;// For removing the task when the AsyncTask is done
        /**
         * Shared with the row view, so its tag reflects whatever position the view shows at
         * completion time.
         */
        private final ViewHolder holder;

        public ThumbnailTask(final int targetPosition, final int position, final ImagePickerItem item, final View view, final ViewHolder holder) {
            this.targetPosition = targetPosition;
            this.position = position;
            this.item = item;
            this.view = view;
            this.holder = holder;
        }

        @Override
        protected Object doInBackground(final Void[] params) {
            // Runs on the executor thread; everything that touches views waits for onPostExecute.
            return loadThumbnail();
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Null when the task stopped early or the thumbnail could not be made.
            final AvatarContent content = (AvatarContent)result;

            // Removes the registration so a later recycle of the view finds no task to cancel.
            pendingTasks.remove(view);

            if (content != null) {
                final String id = Long.toString(item.mediaId);
                // Cached even if the view has moved on, so the next binding of this item skips
                // loading.
                thumbnailCache.put(id, content);

                // Only show the thumbnail if the view still shows the same position
                if (!isCancelled()) {

                    final BitmapDrawable drawable = content.getDrawable();
                    // The recycled view may now show another position. Example: a task for
                    // position 7 whose view was rebound to 19 sees tag 19, so the drawable is only
                    // cached and not shown.
                    if (drawable != null && (Integer)holder.thumbnail.getTag() == position) {
                        holder.thumbnail.setImageDrawable(drawable);
                    }
                }
            }
        }

        private AvatarContent loadThumbnail() {
            AvatarContent finalContent = null;

            // Avoids any MediaStore work for a task cancelled while it was queued.
            if (isCancelled()) {
                AppLogger.logInfo("ImagePickerAdapter: doInBackground: CANCELLED before started");
                return finalContent;
            }
            // Abort if the positions do not match
            if (targetPosition != position) {
                AppLogger.logInfo("ImagePickerAdapter: doInBackground: Position mis-match with target position.  Target=" + targetPosition + " position=" + position);
                return finalContent;
            }

            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Asks the decoder for half the width and height, a quarter of the pixels.
                options.inSampleSize = 2;

                if(ImageUtil.isArgb4444Enabled()) {
                    // ARGB_4444 halves the bytes per pixel compared with ARGB_8888, and dithering
                    // softens the banding this causes.
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inDither = true;
                }
                // Checked again just before the costly thumbnail fetch.
                if (isCancelled()) {
                    AppLogger.logWarning("ImagePickerAdapter: doInBackground: CANCELLED after start but before thumbnail processing");
                    return finalContent;
                }

                finalContent = null;
                try {
                    Bitmap artifact = null;
                    // Thumbnail creation is serialized across all tasks
                    synchronized(ThumbnailTask.class) {
                        // The stored media type decides whether the image or the video thumbnail
                        // API is used, both at MINI_KIND.
                        if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                            artifact = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.mediaId, MediaStore.Images.Thumbnails.MINI_KIND, options);
                        } else {
                            artifact = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), item.mediaId, MediaStore.Video.Thumbnails.MINI_KIND, options);
                        }
                    }
                    if (artifact != null) {
                        final Point imageSize = new Point();
                        imageSize.x = thumbnailSize;
                        imageSize.y = thumbnailSize;

                        // The bitmap is rotated by the EXIF orientation read from the file path
                        // and sized to the square thumbnailSize.
                        final AvatarContent content = new AvatarContent(context.getResources(),
                                ImageUtil.rotateImage(artifact,
                                        imageSize,
                                        ImageUtil.getExifOrientation(item.path)));
                        finalContent = content;
                    } else {
                        AppLogger.logWarning("Picker could not get thumbnail");
                    }
                } catch (final NullPointerException e) {
                    AppLogger.logWarning("MediaStore cannot create thumbnail");
                } catch (final IllegalArgumentException e) {
                    AppLogger.logWarning("MediaStore cannot create thumbnail");
                } catch (final ConcurrentModificationException e) {
                    AppLogger.logWarning("ImagePickerAdapter tried to access thumbnail while MediaStore was still creating it");
                }
            } catch (final OutOfMemoryError e) {
                AppLogger.logError("run out of memory fetching thumbnail for " + item.mediaId);
                finalContent = null;
            }

            AppLogger.logVerbose("ImagePickerAdapter: doInBackground: Done position=" + position);
            // Null for every early exit and failure path; otherwise the rotated thumbnail.
            return finalContent;
        }
    }
}
