/*
 * Shows one image full screen in a zoomable view, taken either from a file path or from a
 * contact's avatar. onCreate reads the mode and source from intent extras, falling back to the
 * bundle that onSaveInstanceState fills. onResume loads a file image once storage permission is
 * granted, or starts avatarTask, which binds the avatar to the view and sets avatarReady. Each
 * menu action first calls saveAvatarToFile, so set-as, save and share can all work from imagePath.
 * The toolbar hides itself 7 seconds after resume or after a tap shows it. In read-only mode the
 * window is secured, the menu is left out, and convCheckTask closes the viewer once its
 * conversation no longer exists.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.ui.TouchImageView;
import com.welbetia.util.FileUtils;
import com.welbetia.util.HttpFetcher;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a larger view of an image file or of a contact's avatar.
 */
public class ImageViewerActivity extends BaliWatchedActivity {

    /**
     * These keys name the intent extras and are reused as Bundle keys in onSaveInstanceState. The
     * image path key is also the extra handed to SetAsActivity.
     */
    private static final String EXTRA_IMAGE_PATH = "extra_image_path";
    private static final String EXTRA_MIME_TYPE = "extra_mime_type";
    private static final String EXTRA_SUGGESTED_FILENAME = "extra_suggested_filename";
    private static final String EXTRA_AVATAR_USER_URI = "extra_avatar_user_uri";
    private static final String EXTRA_IS_AVATAR = "extra_is_avatar";
    private static final String EXTRA_READ_ONLY = "extra_read_only";
    private static final String EXTRA_CONV_URI = "extra_conv_uri";

    private static final String TAG = "ImageViewerActivity";

    private ImageLoader imageLoader;

    /**
     * In file mode this comes from the intent or saved state. In avatar mode it stays null until
     * saveAvatarToFile writes the avatar to a staging file.
     */
    private String imagePath;
    private String avatarUserUri;
    private String mimeType;
    private String suggestedFilename;

    private TouchImageView imageView;
    /**
     * Replaced by each scheduleAutoHide call and set to null in onPause, so it holds at most one
     * pending hide.
     */
    private Timer timer = new Timer();

    /**
     * Set by avatarTask once the avatar is bound to the view. It is cleared after saveAvatarToFile
     * runs, so the avatar is written again only after avatarTask sets it again.
     */
    private boolean avatarReady = false;
    private boolean isAvatar    = false;
    private boolean readOnly = false;
    private String convUri;

    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 33;
    /**
     * Makes the file image load at most once per activity instance. It stays false while storage
     * permission is still pending, so a later onResume retries.
     */
    private boolean imageChecked                                = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        setToolbarTitle(toolbar, "");

        final HttpFetcher httpFetcher = new HttpFetcher(this, this, true, 60 * 60 * 24 * 7,
                HttpFetcher.Priority.MEDIUM);
        // The loader runs with fade-in and disk caching turned off, and fetches through the
        // HttpFetcher built just above.
        imageLoader = new ImageLoader(this, 200);
        imageLoader.fadeInEnabled = false;
        imageLoader.diskCacheEnabled = false;
        imageLoader.setFetcher(httpFetcher);

        imageView = (TouchImageView) findViewById(R.id.show_larger_image);

        // The intent extra takes precedence. The saved bundle is read only when the intent lacks
        // the extra.
        if (getIntent().hasExtra(EXTRA_IS_AVATAR)) {
            isAvatar = getIntent().getBooleanExtra(EXTRA_IS_AVATAR, false);
        } else if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            isAvatar = savedInstanceState.getBoolean(EXTRA_IS_AVATAR, false);
        }

        readOnly = getIntent().getBooleanExtra(EXTRA_READ_ONLY, false);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. convUri is read
        // only here, so convCheckTask can only run in read-only mode.
        if(readOnly) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            convUri = getIntent().getStringExtra(EXTRA_CONV_URI);
        }

        if (isAvatar) {
            avatarUserUri = getIntent().getStringExtra(EXTRA_AVATAR_USER_URI);
            if (avatarUserUri == null && savedInstanceState != null && !savedInstanceState.isEmpty()) {
                avatarUserUri = savedInstanceState.getString(EXTRA_AVATAR_USER_URI);
            }

            // checkFailed is handed whether the needed value is present, together with the message
            // to report when it is absent.
            UiUtils.checkFailed(this, avatarUserUri != null, "No avatar URI specified in Intent");
        } else {
            imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
            mimeType = getIntent().getStringExtra(EXTRA_MIME_TYPE);
            suggestedFilename = getIntent().getStringExtra(EXTRA_SUGGESTED_FILENAME);

            // Each file-mode value falls back to the saved bundle on its own, so any one of them
            // can be restored even when the others came from the intent.
            if (imagePath == null && savedInstanceState != null && !savedInstanceState.isEmpty()) {
                imagePath = savedInstanceState.getString(EXTRA_IMAGE_PATH);
            }
            if (mimeType == null && savedInstanceState != null && !savedInstanceState.isEmpty()) {
                mimeType = savedInstanceState.getString(EXTRA_MIME_TYPE);
            }
            if (suggestedFilename == null && savedInstanceState != null && !savedInstanceState
                    .isEmpty()) {
                suggestedFilename = savedInstanceState.getString(EXTRA_SUGGESTED_FILENAME);
            }

            if (UiUtils.checkFailed(this, imagePath != null, "No image path specified in Intent")) {
                // Success
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebug(TAG + ".onRequestPermissionsResult: requestCode=" + requestCode + " " +
                PermissionUtils.describe(permissions, grantResults));

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers empty arrays when the permission request is interrupted, so there is
        // nothing to evaluate.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        // On denial, a dialog explaining why storage access is needed is shown with the same
        // request code. On a grant, onResume runs again after the permission prompt closes and
        // loads the image.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            if (PermissionUtils.allGranted(grantResults)) {
            } else {
                PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied, REQUEST_CODE_WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // In read-only mode no menu is inflated, so set-as, save and share cannot be reached.
        if (!readOnly) {
            final MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.image_viewer_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        switch (item.getItemId()) {

            case R.id.slide_menu_item_options_set_as_bbm_display: {
                Intent setAsMediaIntent = new Intent(this, SetAsActivity.class);

                // In avatar mode this writes the avatar to a staging file and points imagePath at
                // it. In file mode it does nothing.
                saveAvatarToFile();
                setAsMediaIntent.putExtra(EXTRA_IMAGE_PATH, imagePath);

                if (!isAvatar) {
                    // A file image is copied to a staging path, and that path overwrites the extra
                    // put just above. If the copy fails, the original path stays in the intent.
                    stageImageForIntent(setAsMediaIntent);
                }

                startActivity(setAsMediaIntent);

                res = true;
                break;
            }
            case R.id.slide_menu_item_channels_save_as: {
                saveAvatarToFile();
                // The MIME type is taken from the image path first, then from the suggested
                // filename, then from the type given in the intent.
                String mimeType = ImageUtil.getMimeTypeFromPath(imagePath);

                if (mimeType == null || mimeType.isEmpty()) {
                    mimeType = ImageUtil.getMimeTypeFromPath(suggestedFilename);
                }

                if (mimeType == null || mimeType.isEmpty()) {
                    mimeType = this.mimeType;
                }

                ImageUtil.saveToGallery(imagePath, this, mimeType);

                res = true;
                break;
            }
            case R.id.slide_menu_item_options_share:
                saveAvatarToFile();
                shareImage(this, imagePath);

                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    @Override
    public void onSaveInstanceState(Bundle myBundle) {
        super.onSaveInstanceState(myBundle);

        // Only non-empty strings are saved. isAvatar is saved unconditionally, so onCreate can
        // restore the mode from the bundle.
        if (imagePath != null && !imagePath.isEmpty()) {
            myBundle.putString(EXTRA_IMAGE_PATH, imagePath);
        }
        if (mimeType != null && !mimeType.isEmpty()) {
            myBundle.putString(EXTRA_MIME_TYPE, mimeType);
        }
        if (suggestedFilename != null && !suggestedFilename.isEmpty()) {
            myBundle.putString(EXTRA_SUGGESTED_FILENAME, suggestedFilename);
        }
        if (avatarUserUri != null && !avatarUserUri.isEmpty()) {
            myBundle.putString(EXTRA_AVATAR_USER_URI, avatarUserUri);
        }
        myBundle.putBoolean(EXTRA_IS_AVATAR, isAvatar);
    }

    private final Handler handler = new Handler();

    /**
     * Schedule a timer to hide the toolbar in 7 sec.
     */
    private void scheduleAutoHide() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        // Any earlier timer is cancelled first, so only one hide is ever pending. The TimerTask
        // runs on the Timer's own thread, so the hide is posted through handler to the thread that
        // created the activity. The delay is 7000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ActionBar actionBar = getDelegate().getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.hide();
                        }
                    }
                });
            }
        }, 7000);
    }

    /**
     * Copies the current file to a fresh staging path and puts that path in the intent. The GIF
     * flag lets the staging path be created for an animated image. Any exception is logged, the
     * intent is left as it was, and false is returned.
     */
    private boolean stageImageForIntent(Intent i) {
        boolean success = true;
        try {

            final String existingImageMimeType = ImageUtil.getMimeTypeFromPath(imagePath);
            String newPath = ImageUtil.createStagingImagePath(this,
                    // check for gif for special handling
                    TextUtils.equals(existingImageMimeType, "image/gif"));
            FileUtils.copyFile(imagePath, newPath);
            i.putExtra(EXTRA_IMAGE_PATH, newPath);

        } catch (Exception ex) {
            success = false;
            AppLogger.logError(ex);
        }

        return success;
    }

    /**
     * A tap toggles the toolbar. Showing it also restarts the 7-second auto-hide.
     */
    private final View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppLogger.logGestureEvent("mOnClickListener Clicked", ImageViewerActivity.class);

            final ActionBar actionBar = getDelegate().getSupportActionBar();
            if (actionBar != null) {
                if (actionBar.isShowing()) {// hide Toolbar
                    actionBar.hide();
                } else {// show Toolbar
                    actionBar.show();
                    scheduleAutoHide();
                }
            }
        }
    };


    /**
     * Copies the file into a new picture file of the same MIME type and sends it with ACTION_SEND
     * through a chooser. When no MIME type can be found for the copy, image/jpeg is used. Any
     * exception is logged and nothing is shown.
     */
    public static void shareImage(Context context, String filePath) {
        Intent share = new Intent();
        File resultSavePath;

        resultSavePath = ImageUtil.createPictureFile(ImageUtil.getMimeTypeFromPath(filePath));

        try {
            FileUtils.copyFile(filePath, resultSavePath.getPath());

            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(resultSavePath));
            String mimeType = ImageUtil.getMimeType(context, Uri.fromFile(resultSavePath));
            share.setType(StringUtils.nullToEmpty(mimeType).isEmpty() ? "image/jpeg" : mimeType);

            context.startActivity(Intent.createChooser(share, context.getResources().getText(R.string.group_share_picture)));
        } catch (Exception ex) {
            AppLogger.logError(ex);
        }
    }

    /**
     * Runs only in avatar mode once avatarTask has bound the avatar. It blocks on get() for the
     * avatar content, then writes the raw bytes if there are any, otherwise the drawable's bitmap
     * compressed as JPEG at quality 100. avatarReady is cleared after every attempt, including a
     * failed one.
     */
    private void saveAvatarToFile() {
        if(isAvatar && avatarReady) {
            if (isAvatar) {
                try {
                    final AvatarContent avatarImgContent;

                    if (avatarReady) {
                        final DataStore mainModel = Alaska.getMainModel();
                        Contact2 contact = mainModel.getContact(avatarUserUri);
                        avatarImgContent = (AvatarContent) mainModel
                                .getAvatar(contact.avatarHash, contact.uri)
                                .get();
                    } else {
                        avatarImgContent = null;
                    }

                    if (avatarImgContent != null) {
                        // Each call creates a new staging path. The GIF flag comes from the
                        // avatar's key.
                        imagePath = ImageUtil.createStagingImagePath(this, ImageUtil.isGif(avatarImgContent.key));
                        FileOutputStream fileOutputStream = new FileOutputStream(new File(imagePath));
                        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                        try {
                            byte[] imgData = avatarImgContent.getData();

                            if (imgData != null) {
                                bos.write(imgData);
                                bos.flush();
                            } else if (avatarImgContent.getDrawable() != null) {
                                // The bitmap is written straight to the file stream. bos holds
                                // nothing in this branch, so closing it only closes the file.
                                avatarImgContent.getDrawable().getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                fileOutputStream.flush();
                            }
                        } finally {
                            bos.close();
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logError("No avatar Image data retrieved", e);
                }
            }
            avatarReady = false;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        avatarTask.stop();
        convCheckTask.stop();

        timer.cancel();
        timer = null;
        handler.removeCallbacksAndMessages(null);

        imageView.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.logDebug("mImageChecked=" + imageChecked + " mIsAvatar=" + isAvatar);
        // checkOrRequestPermission returns false while the request is still pending, leaving
        // imageChecked false. A TIFF gets a placeholder and a toast instead. imageChecked is set
        // even when loading throws, so a failed load is not retried.
        if (!imageChecked && !isAvatar) {
            if (PermissionUtils.checkOrRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage, new PermissionUtils.PermissionCallback(this))) {

                try {
                    if(ImageUtil.isTiffFile(imagePath)) {
                        UiUtils.showToast(Alaska.getInstance().getString(R.string.tiff_not_supported));
                        imageView.setImageResource(R.drawable.ic_attach_picture);
                    } else {
                        imageLoader.loadImage(imagePath, imageView);
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    AppLogger.logInfo("Messenger unable to load image - OOM", outOfMemoryError);
                } catch (Exception ex) {
                    AppLogger.logError(ex);
                }

                imageChecked = true;
            }
        }

        scheduleAutoHide();

        // avatarTask is started on every resume and stopped on every pause.
        if (isAvatar) {
            avatarTask.start();
        }

        if(!TextUtils.isEmpty(convUri)) {
            convCheckTask.start();
        }
        imageView.setOnClickListener(imageClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the loaded image from the view, then releases the view. Both fields are nulled
        // afterwards.
        if (imageLoader != null) {
            ImageRecycler.clear(imageView);
            imageLoader = null;
        }

        if (imageView != null) {
            imageView.release();
            imageView = null;
        }
    }

    /**
     * Looks up the contact by avatarUserUri and gives the view the observable avatar for its hash
     * and uri. It then marks the avatar as ready to be saved.
     */
    private final BackgroundTask avatarTask = new BackgroundTask() {

        @Override
        protected void run() {
            final DataStore mainModel = Alaska.getMainModel();
            Contact2 contact = mainModel.getContact(avatarUserUri);
            imageView.setObservableImage(mainModel.getAvatar(contact.avatarHash, contact.uri));
            avatarReady = true;
        }
    };

    private BackgroundTask convCheckTask = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            // Only an explicit NO closes the viewer. Any other TriState value keeps it open.
            if(Alaska.getMainModel().getConversation(convUri).exists == TriState.NO) {
                ImageViewerActivity.this.finish();
            }
        }
    };
}
