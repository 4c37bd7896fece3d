/*
 * Full-screen viewer for one channel post image, given by the "imageUri", "postId" and "mimeType"
 * intent extras. An ImageLoaderTask fetches the bytes, and images taller than the screen limit are
 * decoded at a smaller size before they go into a TouchImageView. Tapping the image toggles the
 * toolbar, which hides itself again after five seconds on a Timer. The options menu appears only
 * once bytes are held. Save, set-as and share all go through resolveLocalImagePath, which writes
 * the bytes to a file on first use and caches the path. onDestroy deletes that saved copy when the
 * activity finishes.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.AvatarContent;
import com.welbetia.ui.TouchImageView;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.FileUtils;
import com.welbetia.util.ImageLoaderTask;
import com.welbetia.util.StringUtils;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelPostPhotoGalleryActivity extends BaseActivity {

    /**
     * Ends in ": " so the log messages can be appended directly.
     */
    static final String LOG_TAG = ChannelPostPhotoGalleryActivity.class.getName() + ": ";

    Toolbar toolbar;
    Handler handler = new Handler();

    private String imageUri;

    /**
     * Null until the load task delivers data; it gates the options menu and is what
     * resolveLocalImagePath writes to disk.
     */
    byte[] imageBytes;

    private String mimeType;

    boolean imageLoaded = false;

    /**
     * Cached result of resolveLocalImagePath: either a copy saved by this activity or the original
     * file's own path.
     */
    private String localImagePath;

    private String postId;

    private Timer hideTimer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_post_gallery);
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        imageUri = (String) extras.get("imageUri");
        postId = (String) extras.get("postId");
        mimeType = (String) extras.get("mimeType");

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, "");

        final TouchImageView galleryImage = (TouchImageView) findViewById(R.id.channel_post_gallery_image);
        galleryImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only VISIBLE and INVISIBLE are toggled. Showing the toolbar restarts the
                // five-second hide timer, while hiding it by hand leaves any pending timer to set
                // INVISIBLE again, which has no further effect.
                if (toolbar.getVisibility() == View.INVISIBLE) {
                    toolbar.setVisibility(View.VISIBLE);
                    scheduleHideControls();
                } else if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.INVISIBLE);
                }

            }
        });

        if (imageBytes == null) {
            // The progress bar stays up until onPostExecute hides it.
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading_image_progress_bar);
            progressBar.setVisibility(View.VISIBLE);

            ImageLoaderTask loadImageTask = new ImageLoaderTask(getBaseContext()) {

                @Override
                protected void onPostExecute(AvatarContent content) {
                    super.onPostExecute(content);

                    // Avoid possible nulls.
                    if (galleryImage == null || galleryImage.getLayoutParams() == null) {
                        return;
                    }

                    if (content != null) {
                        // Returns early without refreshing the menu, so the options stay hidden.
                        if (content.drawable == null) {
                            AppLogger.logWarning(LOG_TAG + "Drawable is null; cannot load image for channel post gallery.");
                            progressBar.setVisibility(View.GONE);
                            return;
                        }

                        imageBytes = content.getBytes();
                        if (imageBytes != null && imageBytes.length > 0) {
                            // The view's height is always set to the maximum dimension, and the
                            // width is scaled only when a bitmap is taller than that limit. For
                            // example, with a maximum of 2048 and a 3000-wide, 4000-tall image,
                            // ratio = 2048/4000 = 0.512 and width = ceil(0.512 × 3000) = 1536.
                            final int maxImageDimension = ImageUtil.getMaxImageDimension(ChannelPostPhotoGalleryActivity.this);
                            galleryImage.getLayoutParams().height = maxImageDimension;

                            if (content.drawable instanceof BitmapDrawable && content.getHeight() > maxImageDimension) {
                                double ratio = (double) maxImageDimension / content.getHeight();
                                galleryImage.getLayoutParams().width = (int) Math.ceil(ratio * content.getWidth());

                                try {
                                    Bitmap resizedAvatar = AvatarLoader.decodeBitmap(imageBytes, galleryImage.getLayoutParams().width,
                                            galleryImage.getLayoutParams().height, null, false, true);
                                    galleryImage.setObservableImage(new AvatarContent(context.getResources(),
                                            resizedAvatar));
                                } catch (IOException e) {
                                    // On a decode failure or out-of-memory error, the image is
                                    // left unset, but the code below still marks it loaded and
                                    // hides the progress bar.
                                    AppLogger.logError(e);
                                } catch (OutOfMemoryError e) {
                                    AppLogger.logError(e);
                                }
                            } else {
                                // Non-bitmap drawables and images within the limit are shown from
                                // the raw bytes.
                                galleryImage.setObservableImage(new AvatarContent(context.getResources(),
                                        imageBytes, (byte) 0));
                            }

                            imageLoaded = true;
                        } else {
                            AppLogger.logWarning(LOG_TAG + "Image data is empty; cannot load image for channel post gallery.");
                        }
                    }

                    progressBar.setVisibility(View.GONE);
                    // Makes onPrepareOptionsMenu run again now that imageBytes may be set, so the
                    // menu can appear.
                    invalidateOptionsMenu();
                }
            };

            // With no imageUri nothing is loaded, and the progress bar stays visible.
            if (imageUri != null) {
                loadImageTask.execute(imageUri);
            }
        } else {
            galleryImage.setObservableImage(new AvatarContent(getBaseContext().getResources(), imageBytes, (byte) 0));
        }

        // Don't limit the length of the image animation
        galleryImage.setLimitedLengthAnimation(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so no hide task posts to the UI after destruction.
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        // Only deleted when the activity is really finishing, so a configuration change keeps the
        // saved file. A picture of the device's used in place is not a saved copy and is kept.
        if (isFinishing() && localImagePath != null && !localImagePath.equals(Uri.parse(imageUri).getPath())) {
            File file = new File(localImagePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private String resolveLocalImagePath() {
        if (localImagePath == null) {
            if (!imageUri.startsWith("file:///")) {
                // The image is remote; its last path segment is used as the file name
                String suffix = imageUri.substring(imageUri.lastIndexOf('/'));
                localImagePath = ChannelUtils.saveToFile(imageBytes, suffix, getBaseContext());
            } else if (!imageUri.startsWith("file://" + getBaseContext().getFilesDir().getAbsolutePath())) {
                // The image is from local file, use imageUri's local path.
                localImagePath = Uri.parse(imageUri).getPath();
            } else {
                // The image is in the app's files directory; save the bytes under a new name
                String extension = "jpg";
                if (mimeType != null) {
                    // The type is lowercased before mapping, so "image/PNG" gives "png". A null or
                    // unmapped type keeps "jpg", producing a name such as the current milliseconds
                    // followed by ".jpg".
                    String mappedExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase(Locale.US));
                    if (mappedExtension != null) {
                        extension = mappedExtension;
                    }
                }
                String suffix = Long.toString(System.currentTimeMillis()) + "." + extension;

                localImagePath = ChannelUtils.saveToFile(imageBytes, suffix, getBaseContext());
            }
        }
        return localImagePath;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the auto-hide when the activity returns with the toolbar showing.
        if (toolbar.getVisibility() == View.VISIBLE) {
            scheduleHideControls();
        }
    }

    /**
     * Timer tasks run on the timer's own thread, so the view change is posted to the UI thread.
     */
    final class HideControlsTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toolbar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * schedule the view to fade out.
     */
    void scheduleHideControls() {
        // schedule to hide the toolbar after the delayed time
        if (hideTimer != null) {
            // Cancelling the previous timer means only the latest five-second (5000 ms) delay
            // counts. A cancelled Timer cannot schedule again, so a new one is created each time.
            hideTimer.cancel();
            hideTimer.purge();
        }
        hideTimer = new Timer();
        hideTimer.schedule(new HideControlsTask(), 5000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_viewer_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden until image bytes are available.
        return menu != null && imageBytes != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.slide_menu_item_channels_save_as:
            // Each action resolves the local path first, so all of them reuse the same saved file.
            ImageUtil.saveToGallery(resolveLocalImagePath(), this, mimeType);
            return true;
        case R.id.slide_menu_item_options_set_as_bbm_display:
            Intent i = new Intent(this, SetAsActivity.class);
            String filePath = resolveLocalImagePath();
            i.putExtra("extra_image_path", filePath);
            startActivity(i);
            return true;
        case R.id.slide_menu_item_options_share:
            Intent intent = new Intent();
            invokeShare(resolveLocalImagePath(), getBaseContext(), intent);
            return true;
        default:
            AppLogger.logError("Unexpected other menu selected");
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the image into a new picture file, so the shared file is separate from the cached
     * copy that onDestroy deletes. The copy is sent as a file Uri with ACTION_SEND, and its MIME
     * type is read from that Uri. If the type is null or empty, it falls back to image/jpeg. Each
     * failure before sending is logged and ends the share.
     */
    private void invokeShare(final String imageLocalPath, final Context context, final Intent intent) {
        if (imageLocalPath == null) {
            AppLogger.logError("ChannelPostPhotoGalleryActivity: invokeShare: null imageLocalPath");
            return;
        }

        if (context == null) {
            AppLogger.logError("ChannelPostPhotoGalleryActivity: invokeShare: null context");
            return;
        }
        final File target = ImageUtil.createPictureFile(ImageUtil.getMimeTypeFromPath(imageLocalPath));
        try {
            FileUtils.copyFile(imageLocalPath, target.getPath());
        } catch (Exception e) {
            AppLogger.logError(e, "ChannelPostPhotoGalleryActivity: invokeShare");
            return;
        }

        // send the image
        final Uri uri = Uri.fromFile(target);
        if (uri == null) {
            AppLogger.logError("ChannelPostPhotoGalleryActivity: invokeShare: null target file uri");
            return;
        }
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        String mimeType = ImageUtil.getMimeType(context, uri);
        if (StringUtils.nullToEmpty(mimeType).isEmpty()) {
            mimeType = "image/jpeg"; // default
        }
        intent.setType(mimeType);
        startActivity(Intent.createChooser(intent, getResources()
                .getText(R.string.group_share_picture)));
    }

}
