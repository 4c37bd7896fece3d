package com.welbetia.channel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;

import com.zennonix.app.AppLogger;
import com.welbetia.model.AvatarContent;
import com.welbetia.ui.CachedImage;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.FileUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;

import java.io.File;
import java.io.IOException;

/**
 * Loads an image from a local file path and shows it in an image view.
 */
public class ImageLoadTask extends AsyncTask<Object, Void, AvatarContent> {

    private Activity activity;

    private String filePath;

    private int screenWidth = 720;
    private int maxHeight = 1280;

    protected String displayPath;
    protected String mimeType;

    protected boolean fromCache;

    private ObservingImageView imageView;

    @Override
    protected AvatarContent doInBackground(Object... params) {
        return loadImage();
    }

    @Override
    protected void onPostExecute(AvatarContent avatar) {
        displayImage(avatar);
    }

    /**
     * @param activity some activity that updates ui
     * @param imageView destination image view
     * @param path path to image
     */
    public ImageLoadTask(Activity activity,
                         ObservingImageView imageView,
                         String path) {
        super();
        this.activity = activity;
        this.imageView = imageView;
        this.filePath = path;
    }

    private AvatarContent loadImage() {
        AvatarContent originalResult = null;
        File originalFile = new File(filePath);
        mimeType = FileUtils.getMimeType(originalFile);
        // Only animated GIFs under 2 MB (2 * 1024 * 1024 = 2,097,152 bytes) are shown straight
        // from the file, so the animation is kept. Larger or static images fall through to
        // decoding.
        if (originalFile.exists() && originalFile.length() < 1024 * 1024 * 2 &&
                ImageUtil.isAnimatedGif(filePath)) {
            CachedImage cachedImage = CachedImage.fromPath(filePath);
            if (cachedImage != null) {
                originalResult = new AvatarContent(cachedImage);
                fromCache = true;
                displayPath = filePath;
                return originalResult;
            }
        }

        // Target for the recompressed copy. It is written only when toCompress ends up true.
        String tempFileName = StorageUtil.getStorageDirectory(activity) +
                                          File.separator + System.currentTimeMillis() + ".jpg";

        // decode and scale the image
        Bitmap bitmap = null;

        try {
            // Try to decode a scaled bitmap
            bitmap = ImageUtil.decodeScaledBitmap(filePath, new Point(screenWidth, maxHeight), (ThumbnailCache) null);

            // if fail, try aggressive scaling
            if (bitmap == null) {
                // The fallback halves both bounds, so the defaults 720x1280 become 360x640.
                int scaledWidth = screenWidth / 2;
                int scaledHeight = maxHeight / 2;
                bitmap = ImageUtil.decodeScaledBitmap(filePath, new Point(scaledWidth, scaledHeight), (ThumbnailCache) null);
                if (bitmap == null) {
                    // If still fail, quit.
                    mimeType = null;
                    // originalResult is still null here, so nothing is shown. The cleared mimeType
                    // also marks the failure.
                    return originalResult;
                }
            }
            boolean toCompress = false;

            // Do scaling
            // check whether image is too tall
            int maxImageDimension = ImageUtil.getMaxImageDimension(activity);
            // A bitmap taller than the device limit is scaled down to that height. Its width comes
            // from the original file's aspect ratio.
            if (bitmap.getHeight() > maxImageDimension) {
                try {

                    int newWidth = ImageUtil.getScaledWidth(this.filePath, maxImageDimension);
                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth,
                            maxImageDimension, false);
                    toCompress = true;
                } catch (OutOfMemoryError error) {
                    AppLogger.logError(error);
                    // Try one more time with smaller size
                    try {
                        // After an OutOfMemoryError, both sides are halved and scaling is tried
                        // once more.
                        int newWidth = ImageUtil.getScaledWidth(this.filePath, maxImageDimension) / 2;
                        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth,
                                        maxImageDimension / 2, false);
                        toCompress = true;
                    } catch (OutOfMemoryError error1) {
                        // Bitmap still too big, keep it unscaled
                        mimeType = null;
                    }
                }
            }

            // check size of original image
            if (originalFile.exists() && originalFile.length() > 200 * 1024) {
                // Files over 200 KB (204,800 bytes) are recompressed even when no scaling
                // happened.
                toCompress = true;
            }

            if (toCompress) {
                // displayPath points at the compressed copy, so the later size math in
                // displayImage reads that file.
                ImageUtil.compressJpegWithMaxSize(bitmap, tempFileName, false, 200 * 1024);
                displayPath = tempFileName;
            } else {
                // use original file
                displayPath = filePath;
            }
            fromCache = false;

            originalResult = new AvatarContent(activity.getResources(), bitmap);
        } catch (IOException e) {
            mimeType = null;
            AppLogger.logError(e);
        }

        return originalResult;
    }

    /**
     * Runs on the UI thread from onPostExecute. A null image leaves the view untouched.
     */
    protected void displayImage(AvatarContent image) {
        // nothing to show if the image could not be loaded
        if (image != null) {
            // Attach bitmap to image view
            Point displaySize = ImageUtil.getDisplaySize(activity);
            // Replaces the 720 default with the real display width. The default only bounded
            // decoding in loadImage, which has already run.
            screenWidth = displaySize.x;
            // This is the height the image takes when it is fitted to the full screen width.
            int scaledHeight = ImageUtil.getScaledHeight(displayPath, screenWidth);
            int height = ImageUtil.getMaxImageDimension(activity);
            // Limit the view size if too tall
            if (scaledHeight > height) {
                // image too tall, fit it to the maximum height
                imageView.getLayoutParams().width = ImageUtil.getScaledWidth(filePath, height);
                imageView.getLayoutParams().height = height;
            } else {
                // resizing is not needed
                imageView.getLayoutParams().width = screenWidth;
                imageView.getLayoutParams().height = scaledHeight;
            }
            imageView.setObservableImage(image);
        }
    }
}
