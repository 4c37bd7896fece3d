/*
 * Lets the user pick a group icon from a grid of built-in drawables, or supply a photo from the
 * camera or an image picker. A built-in pick returns at once with result code 200, the drawable
 * resource id and its position. A photo or picked image is first sent to a crop activity; its
 * result is saved as a JPEG, or resolved to a media-store path, and returned as "picture_location"
 * with result code 300. Request codes connect the steps: 1 and 5 come back from the picker, 2 from
 * the camera and 4 from the crop. The camera file URI is kept in the saved instance state because
 * the camera result can arrive after the activity is recreated.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.cropimage.CropImageBuilder;

/**
 * Group icons activity.
 */
public final class GroupsIconActivity extends BaseActivity {

	private GridView gridView;
	private GroupIconAdapter adapter;
	/**
	 * URI that the camera was asked to write to; it is read back when request code 2 returns.
	 */
	private Uri cameraFileUri = null;
	private boolean hasCamera;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups_icon);
		if (savedInstanceState != null) {
			this.cameraFileUri = savedInstanceState.getParcelable("cameraFileUri");
		}

		final Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);

        setToolbarTitle(toolbar, getResources().getString(R.string.title_activity_profile_icon));

        this.hasCamera = UiUtils.hasCamera(this);

        // Reads only the number of icons; each grid cell reopens the array to get its own
        // drawable.
        final TypedArray groupIconArray = this.getResources().obtainTypedArray(R.array.group_icons);
        final int count = groupIconArray.length();
        groupIconArray.recycle();
        this.adapter = new GroupIconAdapter(this, count);
        this.gridView = (GridView) this.findViewById(R.id.group_icons_grid);
        this.gridView.setAdapter(this.adapter);

        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

                // Returns the intent that started this activity, with the chosen icon added as
                // extras.
                final Intent intent = GroupsIconActivity.this.getIntent();
                final TypedArray groupIconArray = GroupsIconActivity.this.getResources().obtainTypedArray(R.array.group_icons);
                intent.putExtra("group_icon_resource_id", groupIconArray.getResourceId(position, 0));
                intent.putExtra("group_icon_position", position);
                groupIconArray.recycle();
                GroupsIconActivity.this.setResult(200, intent);
                GroupsIconActivity.this.finish();
            }


        });
		}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gridView != null) {
        	gridView.removeAllViewsInLayout();
        	gridView.clearFocus();
            gridView = null;
        }

        if (adapter != null) {
        	adapter = null;
        }
    }

     /**
	 * Restore from a previously saved state.
	 */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Overwrites only when the bundle holds a URI, so an existing value is not cleared by a
        // bundle without one.
        if (savedInstanceState != null &&  savedInstanceState.getParcelable("cameraFileUri") != null) {
            cameraFileUri  = savedInstanceState.getParcelable("cameraFileUri");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
	 * Store the state of the activity.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraFileUri != null) {
			outState.putParcelable("cameraFileUri", cameraFileUri);
		}
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		AppLogger.logDebug("onRequestPermissionsResult: requestCode=" + requestCode + " "
				+ PermissionUtils.describe(permissions, grantResults));
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only when both arrays are empty is the result ignored; the permission request is then
		// treated as having produced no answer.
		if (permissions.length == 0 && grantResults.length == 0) {
			AppLogger.logWarning("empty permissions and/or grantResults");
			return;
		}

		switch (requestCode) {
		case 23:
		case 29:
			// Codes 23 and 29 both lead to a camera capture once every permission is granted; on
			// denial, 23 explains the camera permission and 29 explains the external-storage
			// permission.
			if (PermissionUtils.allGranted(grantResults)) {
				this.cameraFileUri = UiUtils.capturePhoto(this, 2);
			} else {
				if (requestCode == 23) {
					PermissionUtils.showDeniedDialog(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
				} else {
					PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
				}
			}
			break;

		default:
			break;

		}
	}

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		// Without a camera the capture item is hidden and disabled, so onOptionsItemSelected
		// cannot receive it.
		if (!hasCamera) {
			final MenuItem menuItem = menu.findItem(R.id.groups_add_camera);
			if (menuItem != null) {
				menuItem.setVisible(false);
				menuItem.setEnabled(false);
			}
		}
    	return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.groups_avatar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case R.id.groups_add_camera:
            // The capture uses request code 2, and the returned URI is stored for
            // onActivityResult.
            this.cameraFileUri = UiUtils.capturePhoto(this, 2);
            break;
        case R.id.groups_add_picture:
            // The picker is given codes 1 and 5; onActivityResult reads the image URI differently
            // for each.
            UiUtils.startImagePicker(this, 1, 5);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results other than RESULT_OK are ignored and the activity stays open.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				final Uri uri = UiUtils.getImageUri(data, null);
				this.startCrop(uri);
			} else if (requestCode == 2) {
				// Make sure the picked photo uri is robust.
				Uri photoUri = this.cameraFileUri;
				// Scans the camera file into the media store before cropping it.
				ImageUtil.scanMediaFile(this.getApplicationContext(), photoUri);
				this.startCrop(photoUri);
            } else if (requestCode == 5) {
                final Uri uri = UiUtils.getImageUri(data);
                this.startCrop(uri);
            } else if (requestCode == 4) {
                Bitmap cropedPhoto = null;
                final Bundle extras = data.getExtras();
                // Prefers a cropped bitmap in the "data" extra. It is written to a new file path
                // as JPEG, and the activity returns that path with result code 300.
                if (extras != null && data.hasExtra("data")) {
                    cropedPhoto = extras.getParcelable("data");
                    if (cropedPhoto != null) {
                        try {
                            final String currentFilePath = ImageUtil.newImageFilePath(getApplicationContext(), false);
                            ImageUtil.compressJpeg(cropedPhoto, currentFilePath, true);
                            Intent newIntent = this.getIntent();
                            newIntent.putExtra("picture_location", currentFilePath);
                            setResult(300, newIntent);
                        } catch (final Exception e) {
                            // If the save fails the error is only logged, no result is set, and
                            // the activity still finishes below.
                            AppLogger.logError(e);
                        }

                    }
                } else {
                    // Without a bitmap, the intent action is parsed as a URI and resolved to a
                    // file path through the media store.
                    final String intentAction = data.getAction();
                    if (intentAction != null) {
                        Intent newIntent = this.getIntent();
                        final String filePath = ImageUtil.getFilePathFromMediaStore(this, Uri
                                .parse(intentAction));
                        newIntent.putExtra("picture_location", filePath);
                        setResult(300, newIntent);
                    }
                }
                // Finishes after any successful crop result, whether or not a picture location was
                // set.
                this.finish();
            }
		}
	}

    /**
     * Ignores a null URI. Otherwise it starts the crop with request code 4, with the output aimed
     * at the same URI and returnData set, so the code-4 branch can look for the bitmap in the
     * "data" extra.
     */
    private void startCrop(final Uri photo) {
        if (photo != null) {
            CropImageBuilder builder = new CropImageBuilder(photo);
            builder.outputUri = photo;
            builder.returnData = true;
            Intent cropIntent = builder.buildIntent(this);
            this.startActivityForResult(cropIntent, 4);
        }
    }

    /**
     * Grid adapter over the group_icons array; it holds only the icon count and reads each
     * drawable by position.
     */
    public final class GroupIconAdapter extends BaseAdapter {

        private final int count;
        private final LayoutInflater inflater;

        public GroupIconAdapter(final Context context, final int count) {
            this.count = count;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item_group_icon, null);
            }

            final ImageView groupIcon = (ImageView)convertView.findViewById(R.id.group_icon);
            // Reopens the array for each cell; getResourceId falls back to 0 when the entry is not
            // a resource. The array is recycled once the id is read.
            final TypedArray groupIconArray = GroupsIconActivity.this.getResources().obtainTypedArray(R.array.group_icons);
            groupIcon.setImageDrawable(GroupsIconActivity.this.getResources().getDrawable(groupIconArray.getResourceId(position, 0)));
            groupIconArray.recycle();
            return convertView;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public Object getItem(final int position) {
            // Items carry no data; the click handler works from the position instead.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

    }
}
