/*
 * Shows a group's pictures in a grid with sticky headers, split into a "recent" section and an
 * "all pictures" section, and starts uploads of photos taken with the camera or chosen in a
 * picker. picturesSource builds the sections from the group's picture query, and
 * PictureGridAdapter binds them to grid cells. pictureObserver switches between the grid and the
 * empty view. Menu items start a camera capture (request 2), an image picker (request 1) or the
 * group settings. onActivityResult gathers the chosen file paths, waits for the group's chat log,
 * then opens an upload screen for a single picture or runs a PictureUploadTask for several.
 * onResume starts the observer, the toolbar updater and the adapter, onPause stops them, and
 * onDestroy releases them.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.EventTracker;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsMainToolbar;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.SyncScheduler.SyncRequests;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.BaseStickyAdapter;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.SquaredObservingImageView;
import com.welbetia.ui.StickyGridAdapter;
import com.welbetia.ui.Section;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;
import com.welbetia.util.group.PictureUploadTask;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * groupUri, used throughout, is not declared here and comes from GroupUriActivity.
 */
public class GroupPictureActivity extends GroupUriActivity {

    private LinearLayout emptyView;
    private StickyGridHeadersGridView picturesGrid;
    private ImageLoader imageLoader;
    private PictureGridAdapter picturesAdapter;
    /**
     * Stays 0 until onCreate reads the resource. While it is 0, picturesSource builds no recent
     * section; otherwise it caps how many recent pictures are kept.
     */
    private int gridColumnCount = 0;
    private GroupsMainToolbar toolbar;
    /**
     * Holds the file URI returned by capturePhoto so the request-2 result can find the photo. It
     * is saved in the instance state so it survives the activity being recreated while the camera
     * app is open.
     */
    private Uri cameraFileUri;
    /**
     * Holds the paths waiting to be uploaded, set from the picker or camera result. It is set to
     * null as soon as an upload is started.
     */
    String[] uploadPicturePaths;

    // Shows the grid or the empty view depending on whether the group has pictures.
    private final BackgroundTask pictureObserver = new BackgroundTask() {
        @Override
        protected void run() {
            Alaska.getAppModels();
            // Acts only when the group's shareState is YES; for any other state neither view's
            // visibility is changed.
            if (Alaska.getBbidModel().getGroup(groupUri).shareState == TriState.YES) {
                Alaska.getAppModels();
                QueryResult memberQuery = Alaska.getBbidModel().getGroupPictures(groupUri);
                @SuppressWarnings("unchecked")
                List<GroupConversation> pictures = (List<GroupConversation>) memberQuery.get();

                // With zero pictures the empty view is shown and the grid is hidden; with one or
                // more it is the other way round.
                if (pictures.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    picturesGrid.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    picturesGrid.setVisibility(View.GONE);
                }

            }
        }
    };

    public GroupPictureActivity() {
        super(MainActivity.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when null, so a restore simply gives back null.
        outState.putParcelable("cameraFileUri", cameraFileUri);
        // Null or empty arrays are not stored, so onCreate restores only a real list of paths.
        if (uploadPicturePaths != null && uploadPicturePaths.length > 0) {
            outState.putStringArray("uploadPicturePaths", uploadPicturePaths);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_picture_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.group_picture_menu_camera:
                AppLogger.logGestureEvent("Group Picture Camera Clicked", GroupPictureActivity.class);
                // Request code 2 is the one handled by case 2 of onActivityResult, which reads
                // cameraFileUri.
                cameraFileUri = UiUtils.capturePhoto(this, 2);
                break;
            case R.id.group_picture_menu_add_picture:
                AppLogger.logGestureEvent("Group Picture Add Picture Clicked", GroupPictureActivity.class);
                Intent i = UiUtils.createImagePickerIntent(this);
                // Request code 1 is the one handled by case 1 of onActivityResult, which reads the
                // "all_path" extra.
                startActivityForResult(i, 1);
                break;
            case R.id.group_picture_menu_setting:
                AppLogger.logGestureEvent("Group Picture Setting Clicked", GroupPictureActivity.class);
                ChatLogUtils.openGroupSettings(this, groupUri);
                break;
            default:
                break;
        }

        // Returns true for every item, unknown ids included.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
           // The pending camera URI is restored before anything else so that a capture result
           // arriving after recreation can still be matched.
           cameraFileUri = savedInstanceState.getParcelable("cameraFileUri");
        }
        setContentView(R.layout.activity_group_picture);

        // Saved paths are restored only when the field holds none. getStringArray returns null
        // when the key was never stored.
        if (uploadPicturePaths == null || uploadPicturePaths.length == 0) {
            if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
                uploadPicturePaths = savedInstanceState.getStringArray("uploadPicturePaths");
            }
        }

        // Set up the toolbar.
        toolbar = (GroupsMainToolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, "");
        toolbar.setup(groupUri);

        emptyView = (LinearLayout) findViewById(R.id.groupPicEmpty);
        // This value limits the recent section to this many pictures.
        gridColumnCount = getResources().getInteger(R.integer.group_picture_grid_columns_count);

        ThumbnailCache.ImageLoaderConfig config = new ThumbnailCache.ImageLoaderConfig();
        // Limits the thumbnail memory cache to a tenth, as set in this config object.
        config.setMemoryFraction(0.1f);

        int imageSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
        // Thumbnails are requested at the avatar size in both dimensions, with fade-in and the
        // disk cache turned off.
        imageLoader = new ImageLoader(this, imageSize, imageSize);
        imageLoader.fadeInEnabled = false;
        imageLoader.diskCacheEnabled = false;
        imageLoader.setConfig(config);

        // picturesSource is a field initializer, so it is already built when the adapter receives
        // it here.
        picturesAdapter = new PictureGridAdapter(this, picturesSource);
        picturesAdapter.adapter.duration = 200L;
        // The adapter's column count is fixed at 3 here, while the size of the recent section
        // follows gridColumnCount from resources.
        picturesAdapter.setNumColumns(3);
        picturesAdapter.init();
        picturesAdapter.refresh();
        // Placeholder cells are inflated without a parent. The anonymous factory holds the
        // activity until onDestroy clears it.
        picturesAdapter.setPlaceholderFactory(new BaseStickyAdapter.ViewFactory() {
            @Override
            public View createView(ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.list_group_pic_default, null);
            }
        });

        picturesGrid = (StickyGridHeadersGridView) findViewById(R.id.pictures_grid);
        // The grid is wired up only if the layout contains it.
        if (picturesGrid != null) {
            picturesGrid.setAdapter(picturesAdapter);
            picturesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    PictureItem pictureItem = (PictureItem) picturesAdapter.getItem(position);
                    // Positions for which the adapter returns no PictureItem, or an item without a
                    // picture, are ignored.
                    if (pictureItem != null && pictureItem.picture != null) {
                        String pictureUri = pictureItem.picture.uri;

                        // Opens the comments screen for the tapped picture, passing the group URI
                        // and the picture URI.
                        Intent i = new Intent(GroupPictureActivity.this, GroupPictureCommentsActivity.class);
                        i.putExtra("groupUri", groupUri);
                        i.putExtra("pictureUri", pictureUri);
                        startActivity(i);
                    }
                }
            });
        }

        Alaska.getAppModels();
        // Sends a Pictures sync request for this group each time the activity is created.
        Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.create(groupUri, SyncRequests.Target.Kind.Pictures));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebug("onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android delivers empty arrays when a permission request is interrupted, so that case is
        // only logged.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
        } else if (requestCode == 23 || requestCode == 29) {
            if (PermissionUtils.allGranted(grantResults)) {
                cameraFileUri = UiUtils.capturePhoto(this, 2);
            } else if (requestCode == 23) {
                PermissionUtils.showDeniedDialog(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
            } else {
                PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Alaska.getEventTracker().startTimer(EventTracker.Metric.TimeInGroupPhoto);
        // The key combines groupUri with "groupPictureList"; onPause resets the active context to
        // null.
        Alaska.getNotificationManager().setActiveContext(ChatLogUtils.buildKey(groupUri, "groupPictureList"));
        // Starts the observer so the empty or grid state is checked while the screen is visible.
        this.pictureObserver.start();
        toolbar.groupUpdater.start();

        picturesAdapter.resume();
    }

    @Override
    protected void onPause() {
        // Stops everything onResume started, with super.onPause called last.
        this.pictureObserver.stop();
        toolbar.groupUpdater.stop();

        picturesAdapter.pause();
        Alaska.getNotificationManager().setActiveContext(null);
        Alaska.getEventTracker().stopTimer(EventTracker.Metric.TimeInGroupPhoto);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposes the loader and sets it to null so the adapter no longer refers to it.
        picturesSource.dispose();
        picturesSource = null;
        if (toolbar != null) {
            toolbar.release();
            toolbar = null;
        }
        // Clears the placeholder factory first, because its anonymous class refers to this
        // activity; the adapter is then paused and disposed.
        picturesAdapter.setPlaceholderFactory(null);
        picturesAdapter.pause();
        picturesAdapter.dispose();
        picturesAdapter = null;

        // Turns off sticky headers and drops the grid's child views before the reference is
        // released.
        picturesGrid.setAreHeadersSticky(false);
        picturesGrid.removeAllViewsInLayout();
        picturesGrid = null;

        emptyView.removeAllViews();

        // Gives the image loader a chance to free its resources for this context.
        imageLoader.release(this);
        imageLoader = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves the pending paths and the camera URI unchanged.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1:
                    if (data != null) {
                        String[] paths = data.getStringArrayExtra("all_path");
                        // A missing or empty "all_path" array keeps whatever paths were already
                        // pending.
                        if (paths != null && paths.length > 0) {
                            uploadPicturePaths = paths;
                        }
                    }
                    break;
                case 2:
                    // A media scan is requested for the captured file; converting it to a path
                    // happens only when a camera URI is held.
                    ImageUtil.scanMediaFile(getApplicationContext(), cameraFileUri);
                    if (cameraFileUri != null) {
                        // Produces a one-element array, so a camera photo always takes the
                        // single-picture path below.
                        uploadPicturePaths = StorageUtil.getPathsFromUris(this,
                                new Uri[] { cameraFileUri });
                    }
                    break;
            }

            if (uploadPicturePaths != null && uploadPicturePaths.length > 0) {
                // The listener uses the paths held when it is registered, and the field is cleared.
                // With directExecutor it runs on the thread that completes the future, or
                // immediately if the future is already done.
                final String[] picturePaths = uploadPicturePaths;
                uploadPicturePaths = null;
                // The future yields the URI of the group's conversation, which both upload routes
                // need.
                final ListenableFuture<String> future = ChatLogUtils.loadChatLog(groupUri);
                future.addListener(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            final String conversationUri = future.get();
                            // Only one pic selected
                            if (picturePaths.length == 1) {
                                // Hands the group, the one path and the conversation URI to the
                                // single-picture upload screen.
                                Intent intent = new Intent(GroupPictureActivity.this, GroupPictureUploadActivity.class);
                                intent.putExtra("groupUri", groupUri);
                                intent.putExtra("picturePath", picturePaths[0]);
                                intent.putExtra("conversationUri", conversationUri);
                                startActivity(intent);
                            } else {
                                //Multiple pictures to share
                                PictureUploadTask task = new PictureUploadTask(GroupPictureActivity.this, PictureUploadTask.buildEntries(picturePaths), groupUri, conversationUri);

                                Alaska.getInstance().getExecutor().execute(task);
                            }
                        } catch (Exception e) {
                            // A failed chat-log load or upload start is only logged; the paths
                            // were already cleared, so nothing is retried.
                            AppLogger.logError(e);
                        }
                    }
                }, MoreExecutors.directExecutor());
            }
        }
    }

    /**
     * Sections are added in this order, so recent pictures appear above all pictures.
     */
    private enum PictureSection {
        RecentPictures, AllPictures
    }

    /**
     * Rebuilds the section list from the group's picture query. While that query is still pending
     * it returns an empty list.
     */
    private CachedLoader<Section<PictureItem, PictureSection>> picturesSource = new CachedLoader<Section<PictureItem, PictureSection>>() {
        @Override
        protected List<Section<PictureItem, PictureSection>> compute() {
            Alaska.getAppModels();
            QueryResult pictureQuery = Alaska.getBbidModel().getGroupPictures(groupUri);
            List<Section<PictureItem, PictureSection>> data = new ArrayList<Section<PictureItem, PictureSection>>();

            if (!pictureQuery.isPending()) {
                if (gridColumnCount > 0) {
                    // Orders pictures newest recentTime first, and breaks ties by uri so that two
                    // pictures with equal times are both kept. last() is therefore the oldest
                    // recent picture.
                    TreeSet<GroupConversation> recentPictures = new TreeSet<GroupConversation>(new Comparator<GroupConversation>() {
                        @Override
                        public int compare(GroupConversation o1, GroupConversation o2) {
                            // compare reversed
                            int order = UiUtils.signum(o2.recentTime - o1.recentTime);
                            return order != 0 ? order : o1.uri.compareTo(o2.uri);
                        }
                    });

                    GroupConversation currentOldestRecent = null;
                    for (GroupConversation picture : (List<GroupConversation>) pictureQuery.get()) {
                        // Only pictures with a recent time go into the recent section.
                        if (picture.recentTime > 0) {
                            // A picture is added while the set is not full, or when it is newer
                            // than the oldest one kept. Example with gridColumnCount 3 and
                            // recentTimes 5, 9, 2, 7: after 5, 9 and 2 the set is [9,5,2] with
                            // oldest 2. Then 7 > 2 is added, giving four entries, so 2 is dropped,
                            // leaving [9,7,5] with oldest 5.
                            if (recentPictures.size() < gridColumnCount || (currentOldestRecent != null && (picture.recentTime > currentOldestRecent.recentTime))) {
                                recentPictures.add(picture);

                                if (recentPictures.size() > gridColumnCount) {
                                    recentPictures.remove(recentPictures.last());
                                }
                                currentOldestRecent = recentPictures.last();
                            }
                        }
                    }

                    List<PictureItem> recentPicturesItems = new ArrayList<GroupPictureActivity.PictureItem>();
                    for (GroupConversation recent : recentPictures) {
                        recentPicturesItems.add(new PictureItem(recent, PictureSection.RecentPictures));
                    }
                    // If no picture has a recentTime above 0, the recent section is left out
                    // entirely.
                    if (!recentPicturesItems.isEmpty()) {
                        data.add(new Section<GroupPictureActivity.PictureItem, GroupPictureActivity.PictureSection>(recentPicturesItems, PictureSection.RecentPictures));
                    }
                }

                // Every picture also goes into the "all" section, so a picture can appear in both;
                // PictureItem's section keeps the two entries apart.
                ArrayList<GroupConversation> allPictures = new ArrayList<GroupConversation>();
                allPictures.addAll((List<GroupConversation>) pictureQuery.get());
                Collections.sort(allPictures, new Comparator<GroupConversation>() {
                    @Override
                    public int compare(GroupConversation object1, GroupConversation object2) {
                        // Newest sortTime first. Collections.sort is stable, so equal times keep
                        // the order of the query.
                        return UiUtils.signum(object2.sortTime - object1.sortTime);
                    }
                });

                List<PictureItem> allPicturesItems = new ArrayList<GroupPictureActivity.PictureItem>();
                for (GroupConversation picture : allPictures) {
                    allPicturesItems.add(new PictureItem(picture, PictureSection.AllPictures));
                }

                // Once the query has completed, the "all" section is always added, even when it is
                // empty.
                data.add(new Section<GroupPictureActivity.PictureItem, GroupPictureActivity.PictureSection>(allPicturesItems, PictureSection.AllPictures));
            }

            return data;
        }
    };

    private final class PictureGridAdapter extends StickyGridAdapter {

        public PictureGridAdapter(Context context, Result<List<Section<PictureItem, PictureSection>>> source) {
            // The shared HandlerExecutor instance is handed to the base adapter.
            super(context, source, HandlerExecutor.getInstance());
        }

        @Override
        public View newHeaderView() {
            ListHeaderView headerView = new ListHeaderView(GroupPictureActivity.this);
            // Headers show only the left label, which bindHeaderView fills in.
            headerView.setRightLabelViewVisibility(View.GONE);
            return headerView;
        }

        @Override
        public void bindHeaderView(View view, Object key) throws TaskException {
            PictureSection section = (PictureSection) key;
            ListHeaderView headerView = (ListHeaderView) view;
            // The key is the section enum, which selects the "recent" or "all" title.
            headerView.setLeftLabel(section == PictureSection.RecentPictures ? getString(R.string.recent_pictures)
                    : getString(R.string.all_pictures));
        }

        @Override
        public View newItemView(ViewGroup parent, int section) {
            // Each cell's views are looked up once and kept in a holder attached as the tag;
            // bindItemView reads them from there.
            View pictureView = getLayoutInflater().inflate(R.layout.list_group_picture, null);
            PictureViewHolder pictureViewHolder = new PictureViewHolder();
            pictureViewHolder.thumbnail = (SquaredObservingImageView) pictureView.findViewById(R.id.group_pic);
            pictureViewHolder.likeIcon = (ImageView) pictureView.findViewById(R.id.group_pic_liking);
            pictureViewHolder.commentCount = (TextView) pictureView.findViewById(R.id.group_pic_comment_count);

            pictureView.setTag(pictureViewHolder);

            return pictureView;
        }

        @Override
        public void bindItemView(View view, Object key) throws TaskException {
            PictureItem pictureItem = (PictureItem) key;
            GroupConversation picture = pictureItem.picture;

            PictureViewHolder viewHolder = (PictureViewHolder) view.getTag();

            boolean isRecent = pictureItem.section == PictureSection.RecentPictures;
            // Recent cells show the picture's comment count, read synchronously from the comments
            // query, and hide the like icon. Other cells show the like icon only when the picture
            // is liked, and never show a count.
            if (isRecent) {
                viewHolder.commentCount.setVisibility(View.VISIBLE);

                Alaska.getAppModels();
                QueryResult commentQuery = Alaska.getBbidModel().getPictureComments(picture.uri);
                List<?> comments = (List<?>) commentQuery.get();
                viewHolder.commentCount.setText(String.valueOf(comments.size()));

                viewHolder.likeIcon.setVisibility(View.GONE);
            } else {
                viewHolder.commentCount.setVisibility(View.GONE);
                viewHolder.likeIcon.setVisibility(picture.liked ? View.VISIBLE : View.GONE);
            }

            // imageLoader is null after onDestroy, so binds that arrive late skip loading the
            // thumbnail.
            if (imageLoader != null) {
                imageLoader.loadImage(picture.imageUri, viewHolder.thumbnail);
            }
        }

        @Override
        public Object getItemKey(Object element) {
            PictureItem pictureItem = (PictureItem) element;
            // Prefixes the uri with the section name, so the same picture in both sections gets
            // two different keys, "RecentPictures…" and "AllPictures…".
            return pictureItem.section.toString() + pictureItem.picture.uri;
        }

        public final class PictureViewHolder {
            SquaredObservingImageView thumbnail;
            ImageView likeIcon;
            TextView commentCount;
        }
    }

    /**
     * Pairs a picture with the section it is shown in. Equality and hashing use both fields, just
     * as getItemKey does.
     */
    private static final class PictureItem {

        final GroupConversation picture;
        final PictureSection section;

        public PictureItem(GroupConversation picture, PictureSection section) {
            this.picture = picture;
            this.section = section;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The class is final, so comparing getClass values accepts only PictureItem instances.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PictureItem other = (PictureItem) obj;
            if (this.section != other.section) {
                return false;
            }
            if (this.picture == null) {
                if (other.picture != null) {
                    return false;
                }
            } else if (!this.picture.equals(other.picture)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Combines the section and picture hashes with the usual multiplier of 31, using 0 for
            // a null field.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.section == null) ? 0 : this.section.hashCode());
            result = prime * result + ((this.picture == null) ? 0 : this.picture.hashCode());
            return result;
        }
    }
}
