/*
 * Lets the user pick a picture for a new channel, from the gallery entry in the list or from a
 * camera menu action, and returns its local file path. The list holds a single PICTURE source.
 * Clicking it opens the image picker, while the camera item, shown only on devices with a camera,
 * starts a capture whose output URI is kept in mCameraUri. onActivityResult turns the result into
 * an imageUrl extra and finishes with result code 10. Permission results with codes 23 or 29 retry
 * the capture when granted.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SetChannelAvatarActivity extends BaseActivity {
    /**
     * Set once in onCreate and read by onPrepareOptionsMenu to show or hide the camera item.
     */
    private boolean mCameraAvailable;
    /**
     * Destination of the camera capture. It is saved in onSaveInstanceState and restored in
     * onCreate, so the code 1 result can still find the file after the activity is recreated.
     */
    private Uri mCameraUri = null;

    private ListView sourceList;
    private SetChannelAvatarActivity.SourceAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;

    public SetChannelAvatarActivity() {
        super(NewChannelActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCameraUri = savedInstanceState.getParcelable("cameraFileUri");
        }

        setContentView(R.layout.activity_profile_icon_source);

        mCameraAvailable = UiUtils.hasCamera(this);

        Toolbar tb = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(tb, getResources().getString(R.string.select));

        //Gallery
        sources.add(new SetChannelAvatarActivity.SourceItem(getResources().getString(R.string.profile_icon_source_picture), SetChannelAvatarActivity.SourceType.PICTURE));

        adapter = new SetChannelAvatarActivity.SourceAdapter(this);
        sourceList = (ListView) findViewById(R.id.source_list);
        sourceList.setAdapter(adapter);

        itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                final SetChannelAvatarActivity.SourceItem item = adapter.getItemAt(position);

                // Switches on the action code rather than on the position. PICTURE is the only
                // case, so any other code does nothing.
                switch (item.action)
                {
                    case SourceType.PICTURE:
                        // The picker is started with request codes 0 and 2, and onActivityResult
                        // handles both.
                        UiUtils.startImagePicker(SetChannelAvatarActivity.this, 0, 2);
                        break;
                }
            }
        };

        sourceList.setOnItemClickListener(itemClickListener);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves this screen open so another source can be chosen.
        if (resultCode != RESULT_OK)
            return;

        // This intent is always returned, even when no path could be resolved, in which case it
        // carries no imageUrl extra.
        Intent croppedImageResultIntent = new Intent(this, NewChannelActivity.class);

        // Code 0 resolves the picked content URI to a local path. Code 1 is the camera file, which
        // is scanned into the media store first. Code 2 reads the output URI from the result data.
        if (requestCode == 0) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        String path = StorageUtil.getLocalPath(this, uri);
                        croppedImageResultIntent.putExtra("imageUrl", path);
                    } catch (IOException e) {
                        UiLogger.logError(e);
                    }
                }
            }

        } else if (requestCode == 1) {
            ImageUtil.scanMediaFile(this, mCameraUri);
            croppedImageResultIntent.putExtra("imageUrl", mCameraUri.getPath());

        } else if (requestCode == 2) {
            Uri outputUri = UiUtils.getImageUri(data);
            if (outputUri != null)
                croppedImageResultIntent.putExtra("imageUrl", outputUri.getPath());
        }

        // The caller receives result code 10, not RESULT_OK, together with the imageUrl intent.
        setResult(10, croppedImageResultIntent);
        finish();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraFileUri", mCameraUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_icon_source_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (menu != null) {
            MenuItem camera = menu.findItem(R.id.button_camera);
            // The camera action appears only when the device reported a camera in onCreate.
            if (camera != null)
                camera.setVisible(mCameraAvailable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.button_camera:
                // Request code 1 routes the captured photo to the camera branch of
                // onActivityResult.
                mCameraUri = UiUtils.capturePhoto(this, 1);
                break;
            default:
                // Any other id, such as toolbar navigation, is logged and handed to the base
                // class.
                UiLogger.logError("Unexpected other menu selected");
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UiLogger.logDebug("onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // ignore results that carry neither permissions nor grant results
        if (permissions.length == 0 && grantResults.length == 0) {
            UiLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        // Codes 23 and 29 both lead to a capture when granted. On denial, 23 shows the camera
        // rationale and any other code, i.e. 29, shows the storage rationale.
        if (requestCode == 23 || requestCode == 29) {

            if (PermissionUtils.allGranted(grantResults)) {
                //permission granted
                mCameraUri = UiUtils.capturePhoto(this, 1);
            } else if (requestCode == 23) {
                PermissionUtils.showDeniedDialog(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
            } else {
                PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
            }

        }
    }

    //ListView
    private final List<SetChannelAvatarActivity.SourceItem> sources = new ArrayList<SetChannelAvatarActivity.SourceItem>();

    /**
     * Holds int action codes; as compile-time constants they can serve as switch labels.
     */
    static final class SourceType {
        public static final int PICTURE = 0x1;

        protected SourceType() {
        }
    }

    /**
     * Every source uses the same picture icon, and action holds a SourceType code.
     */
    private final class SourceItem {
        public final int iconRes;
        public final String label;
        public final int action;

        public SourceItem(String label, int source) {
            this.iconRes = R.drawable.ic_attach_picture;
            this.label = label;
            this.action = source;
        }
    }

    final class ViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * Binds sources to rows, reusing each row's ViewHolder from its tag. getItemAt maps a clicked
     * position back to its SourceItem.
     */
    private final class SourceAdapter extends BaseAdapter implements ListAdapter {
        private final LayoutInflater inflater;

        @Override
        public final Object getItem(final int position) {
            return getItemAt(position);
        }

        public SourceAdapter(final Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            final SetChannelAvatarActivity.ViewHolder holder;
            if (convertView == null) {
                holder = new SetChannelAvatarActivity.ViewHolder();
                convertView = inflater.inflate(R.layout.list_item_attach, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.attachIcon);
                holder.label = (TextView) convertView.findViewById(R.id.attachLabel);
                convertView.setTag(holder);

            } else {
                holder = (SetChannelAvatarActivity.ViewHolder) convertView.getTag();
            }

            final SetChannelAvatarActivity.SourceItem item = getItemAt(position);
            holder.icon.setImageResource(item.iconRes);
            holder.label.setText(item.label);

            return convertView;
        }

        @Override
        public final int getCount() {
            return sources.size();
        }

        public final SetChannelAvatarActivity.SourceItem getItemAt(final int position) {
            return sources.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            // Rows have no stable identity, so the position doubles as the id.
            return position;
        }
    }
}
