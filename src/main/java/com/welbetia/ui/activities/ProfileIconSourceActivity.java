/*
 * Shows a list of avatar sources (a gallery picture or a sample picture) plus a camera menu item,
 * starts the matching picker for a result, and in onActivityResult routes each returned result by
 * request code until an avatar is set. Gallery results come back under 5, sample results under 2,
 * camera and picked pictures under 1 or 3, and a cropped bitmap under 4. cameraFileUri is the one
 * piece of state carried between starting a capture and handling its result, so it is saved and
 * restored with the instance state. Most successful paths call finish(), while a failed gallery or
 * camera attempt leaves the list open for another try.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.assetssharing.AssetSharingIntentsKt;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.gallery.ui.GalleryActivity;
import com.welbetia.ui.AvatarSetter;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.mod.dp.giffer;
import com.mod.libs.TTR;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ProfileIconSourceActivity extends BaseActivity {
    /**
     * Set once in onCreate and read in onPrepareOptionsMenu to show or hide the camera menu item.
     */
    private boolean cameraAvailable;
    /**
     * This code and the next are both checked in onRequestPermissionsResult, where a full grant of
     * either starts a photo capture.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 23;
    private static final int REQUEST_CODE_WRITE_EXT_PERMISSION = 29;
    /**
     * Request code passed to UiUtils.capturePhoto; onActivityResult handles it together with code
     * 1.
     */
    private static final int ACTIVITY_RESULT_CAMERA = 3;
    /**
     * Our listview
     */
    private ListView listView;

    /**
     * An entry of the source list
     */
    public final class SourceItem {
        public final int iconResId;
        public final String label;
        /**
         * Holds one of the SourceType constants, which the item click listener switches on.
         */
        public final int type;

        public SourceItem(int icon, String label, int type) {
            this.iconResId = icon;
            this.label = label;
            this.type = type;
        }
    }

    // Types of the selectable sources
    static final class SourceType {
        protected SourceType() {}
      
        /**
         * Standard selection from gallery.
         */
        public static final int PICTURE = 1;

        /**
         * Predefined sample profile pictures.
         */
        public static final int SAMPLE = 2;
    }
    
    /**
     * List of the available sources.
     */
    private final List<SourceItem> items = new ArrayList<SourceItem>();

    /**
     * Allocated Uri for the camera result
     */
    private Uri cameraFileUri = null;

    /**
     * State key for the uri of the image queued to be captured
     */
    private static final String STATE_TAKEN_CAPTURE_URI = "cameraFileUri";

    private TTR TR;

    /**
     * Default constructor
     */
    public ProfileIconSourceActivity() {
        super(ViewProfileActivity.class);
        TR = new TTR ( this );
    }

    /**
     * {@inheritDoc}
     *
     * Process the results of an activity from a previous call
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled below, so a cancelled picker leaves this activity open and
        // unchanged.
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            switch(requestCode) {

                case 5: {
                    if (intent!=null && intent.getStringArrayExtra("all_path")!=null) {
                        String[] mSelectedPath = intent.getStringArrayExtra("all_path");
                        // Exactly one non-empty path is accepted; for example, a result with two
                        // paths or an empty first path sets nothing and keeps the activity open.
                        if (mSelectedPath != null && mSelectedPath.length == 1 && !TextUtils.isEmpty(mSelectedPath[0])) {
                            final boolean avatarSet  = AvatarSetter.setAvatarFromPath(this, mSelectedPath[0]);
                            if (avatarSet) {
                                // Finishing only on success lets the user pick again after a
                                // failed attempt.
                                finish();
                            }
                        }
                    }
                    break;
                }

                case 1:
                case ACTIVITY_RESULT_CAMERA: {
                    // Stays null when there is no data and no capture was started, and then
                    // nothing is done for this result.
                    Uri outPutfileUri = null;
                    // Data on the result means a picked picture. Without data, the photo is
                    // expected at cameraFileUri, which capturePhoto allocated.
                    if (intent != null && intent.getData() != null) {
                        // Copy the picked picture to a temporary file and use that instead
                        String path = TR.GetGalleryFileName(intent);
                        TR.CopyFile(path, TR.GetTempPicFile());
                        File fileTemp = new File(TR.GetTempPicFile());
                        Uri imageUri = Uri.fromFile(fileTemp);
                        // The result's data is replaced with a file Uri of the temporary copy, so
                        // the avatar code below reads the copy rather than the Uri that was
                        // picked.
                        intent.setData(imageUri);
                        outPutfileUri = intent.getData();
                    } else {
                        // Restored in onCreate after a recreation, so a capture still resolves to
                        // the file allocated before the camera app opened.
                        outPutfileUri = cameraFileUri;
                    }

                    try {
                        if (outPutfileUri != null) {
                            boolean profileSet = false;
                            // Both branches receive 4 as the request code, which matches the case
                            // below that reads a cropped bitmap from the "data" extra.
                            if (GetSwitchCrop()) 
                                profileSet = giffer.setAvatarFromUri(this, 4, outPutfileUri, false);
                            else
                                profileSet = AvatarSetter.startAvatarCrop(this, 4, outPutfileUri, false);
                            if (profileSet) {
                                finish();
                            }
                        }
                    } catch (IOException e) {
                        AppLogger.logError(e);
                        // The IOException is logged and a short toast is shown; the activity stays
                        // open so another source can be tried.
                        UiUtils.showToast(getApplicationContext(), getResources().getString(R.string.auto_download_wifi), Toast.LENGTH_SHORT);
                    }
                    break;
                }

                case 2: {
                    // Set the selected sample picture as avatar
                    String file = intent.getStringExtra("file");
                    startService(AssetSharingIntentsKt.createJpegChangeAvatarIntent(this, file));
                    // Finishes right after starting the service, without waiting to learn whether
                    // the change succeeded.
                    finish();
                    break;
                }

                case 4:
                    final Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The cropped picture arrives as a Bitmap parcelable under "data"; when
                        // there are no extras, nothing is saved, but the activity still finishes.
                        Bitmap avatar = extras.getParcelable("data");
                        try {
                            // The file name is built from the user id, for example a storage
                            // directory "/data/x" and id "42" give "/data/x/42.jpg", so each new
                            // avatar overwrites the previous file.
                            String fpath = StorageUtil.getStorageDirectory(this) +  File.separator + Alaska.getMainModel().getMyUserId() + ".jpg";
                            ImageUtil.compressJpeg(avatar, fpath, false);
                            // Started only once compression has succeeded; any exception skips it,
                            // is logged, and still leads to finish().
                            startService(AssetSharingIntentsKt.createJpegChangeAvatarIntent(this, fpath));
                        } catch (Exception e) {
                            AppLogger.logError(e);
                        }
                    }
                    finish();
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Initialize the activity view
     */
    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (icicle != null) {
            // Recovers the capture target saved in onSaveInstanceState, since the activity can be
            // recreated while the camera app is in front.
            cameraFileUri = icicle.getParcelable(STATE_TAKEN_CAPTURE_URI);
        }

        setContentView(R.layout.activity_profile_icon_source);
        // Computed before the menu is prepared, because onPrepareOptionsMenu reads it.
        cameraAvailable = UiUtils.hasCamera(this);
        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.select));

        // The order of these adds fixes the list positions: the gallery picture is at position 0
        // and the sample picture at position 1, which the click listener resolves through
        // getEntry.
        items.add(new SourceItem(R.drawable.ic_attach_picture, getResources().getString(R.string.profile_icon_source_picture), SourceType.PICTURE));
        items.add(new SourceItem(R.drawable.ic_attach_contacts, getResources().getString(R.string.profile_icon_source_sample_picture), SourceType.SAMPLE));
        adapter = new SourceAdapter(this);
        listView = (ListView) findViewById(R.id.source_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    // Whether the picture goes through the mod's cropper; true unless the shared setting says otherwise
    public Boolean GetSwitchCrop() {
        // Starts at true and is replaced by the shared boolean stored under the key only when
        // FreshSharedVar returns false for it.
        Boolean Value = true;
        final String InStr = "SwitchNoCrop.Checked"; 
        if (!TR.FreshSharedVar (InStr))
            Value = TR.GetSharedBool ( InStr );
        return Value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it when the activity is recreated while a capture is
        // pending.
        outState.putParcelable(STATE_TAKEN_CAPTURE_URI, cameraFileUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_icon_source_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            final MenuItem cameraMenuItem = menu.findItem(R.id.button_camera);
            if (cameraMenuItem != null) {
                // Hidden, rather than removed, when the device has no camera, so the menu layout
                // stays the same.
                cameraMenuItem.setVisible(cameraAvailable);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     *
     * Process the selection from the options menu.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.button_camera:
                // The returned Uri is kept so that a result arriving without data can be read from
                // that file.
                cameraFileUri = UiUtils.capturePhoto(this, ACTIVITY_RESULT_CAMERA);
                break;
            default:
                // Items other than the camera are unexpected here; they are logged and then passed
                // on to the base class.
                AppLogger.logError("Unexpected other menu selected", new Object[0]);
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Internal adapter to contain and display the selectable sources
     */
    private SourceAdapter adapter;

    /**
     * Reads the enclosing items list directly, so it shows whatever onCreate added before it was
     * attached.
     */
    private final class SourceAdapter extends BaseAdapter implements ListAdapter {

        private final LayoutInflater inflater;

        /**
         * Constructor
         *
         * @param context the context to get the layout inflater from
         */
        public SourceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int getCount() {
            return items.size();
        }

        public final SourceItem getEntry(int position) {
            return items.get(position);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Inflates only when no recycled row is offered; a recycled row reuses the holder
            // stored in its tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_item_attach, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.attachIcon);
                holder.label = (TextView) convertView.findViewById(R.id.attachLabel);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final SourceItem entry = getEntry(position);
            holder.icon.setImageResource(entry.iconResId);
            holder.label.setText(entry.label);
            return convertView;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long getItemId(int position) {
            // Item ids are simply list positions, because the source list is fixed once onCreate
            // has run.
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Object getItem(int position) {
            return getEntry(position);
        }

    }

    /**
     * Caches a row's icon and label views, and is stored as the row view's tag by getView.
     */
    final class ViewHolder {
        ImageView icon;
        TextView label;
    }


    /**
     * Handle item selection on the source list
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions map straight onto items, because the adapter has no header or filtering.
            final SourceItem entry = adapter.getEntry(position);
            switch (entry.type) {
                // Pick a picture from the gallery
                case SourceType.PICTURE: {
                    // The gallery opens only when write access to storage is already held;
                    // otherwise a request is made and nothing is launched, so the user has to tap
                    // the entry again.
                    if (!PermissionUtils.hasPermission(ProfileIconSourceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtils.checkOrRequestPermission(ProfileIconSourceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 34,
                                R.string.rationale_read_external_storage);
                        break;
                    } else {
                        // The gallery result comes back under request code 5, where a single
                        // selected path is expected under "all_path".
                        startActivityForResult(GalleryActivity.createIntent(ProfileIconSourceActivity.this, new GalleryActivity.IntentOptions(false, true)), 5);
                    }
                    break;
                }
                case SourceType.SAMPLE: {
                    // The result returns under request code 2 and carries the chosen file in the
                    // "file" extra.
                    startActivityForResult(new Intent(ProfileIconSourceActivity.this, ProfileDefaultIconActivity.class),
                            2);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        AppLogger.logDebug("onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty arrays happen when a permission request is interrupted; this case is only logged,
        // and no capture or dialog follows.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
        } else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION || requestCode == REQUEST_CODE_WRITE_EXT_PERMISSION) {
            // A grant of either tracked permission starts the capture straight away and stores its
            // Uri just as the camera menu item does.
            if (PermissionUtils.allGranted(grantResults)) {
                cameraFileUri = UiUtils.capturePhoto(this, ACTIVITY_RESULT_CAMERA);
            } else {
                // On a denial, the dialog names the permission that matches the request code: the
                // camera for 23, and storage writing for 29.
                if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
                } else {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                }
            }
        }
    }
}
