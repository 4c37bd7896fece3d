package com.welbetia.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.ads.ImageFetchListener.FetchError;
import com.welbetia.ui.CachedImage;
import com.welbetia.util.StreamUtils;
import com.welbetia.util.ThreadPools;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoadTag;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.model.AvatarContent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class is responsible for fetching ad images from the network or from local files
 *
 */
public final class AdImageFetcher extends ImageLoadTag {

    /**
     * Class which contains the result of the processing and loading an image
     */
    final class FetchResult {
        /**
         * A null bitmap means failure. errorType may still be set when bitmap is non-null, for
         * example WRITE when the file could not be kept.
         */
        public AvatarContent bitmap;
        public int httpStatus = -1;
        public FetchError errorType = FetchError.UNKNOWN;
        public String filePath;
    }

    /**
     * The listener is held weakly. Once it is collected, the work is skipped and nothing is
     * reported.
     */
    private final class FetchTask extends AsyncTask<Void, Void, FetchResult> {
        private final String imagePath;
        private final WeakReference<ImageFetchListener> listenerRef;
        private final int width;
        private final int height;

        public FetchTask(final ImageFetchListener clientAdImageLoadListener,
                         final int width,
                         final int height,
                         String imagePath) {
            super();
            listenerRef = new WeakReference<>(clientAdImageLoadListener);
            this.width = width;
            this.height = height;
            this.imagePath = imagePath;
        }

        /**
         * Runs on the executor thread, never on the main thread.
         */
        @Override
        protected FetchResult doInBackground(Void... params) {
            return fetchInBackground();
        }

        /**
         * does all the fetch work in the background thread
         *
         * @return FetchResult with the result
         */
        private FetchResult fetchInBackground() {
            FetchResult result;
            AppLogger.logDebug("%sdoInBackground - starting work", logPrefix);
            result = new FetchResult();

            // Wait while the work is paused, unless this task gets cancelled
            synchronized (pauseLock) {
                // The loop re-checks after every wakeup. onCancelled notifies pauseLock, and
                // cancel(true) interrupts the wait, so a cancelled task stops waiting.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // The cache is checked again here because the image may have been added after
            // fetchImage looked. A hit leaves filePath null.
            if (imageCache != null && !isCancelled() && listenerRef.get() != null && !exitEarly) {
                AppLogger.logDebug("%sdoInBackground - image found in cache", logPrefix);
                result.bitmap = imageCache.get(imagePath);
            }
            ImageFetchListener listener = listenerRef.get();
            if (result.bitmap == null && !isCancelled() && listener != null) {
                if (!exitEarly) {
                    try {
                        AppLogger.logDebug("%sdoInBackground - process image %s", logPrefix, imagePath);
                        // The whole result is replaced by the one from processImage.
                        result = processImage(imagePath, width, height, ImageView.ScaleType.FIT_CENTER);
                    } catch (OutOfMemoryError e) {
                        AppLogger.logError(e,logPrefix+"Out of memory processing image");
                        // The retry happens only once, and only when there is a cache to free.
                        // Without a cache the result keeps errorType UNKNOWN.
                        if (imageCache != null) {
                            imageCache.evictAll();
                            try {
                                result = processImage(imagePath, width, height, ImageView.ScaleType.FIT_CENTER);
                            } catch (OutOfMemoryError e1) {
                                Alaska.getEventTracker().onOutOfMemoryAfterRetry();
                                result.errorType = FetchError.OUT_OFF_MEMORY;
                            }
                        }
                    }
                    if (result.bitmap != null && imageCache != null) {
                        AppLogger.logDebug("%sdoInBackground - add image to cache %s", logPrefix, imagePath);
                        // Images kept on disk are cached under the file path, not the source path.
                        // fetchImage looks up by source path, so it only finds entries stored
                        // under the source path.
                        String key = result.filePath != null ? result.filePath : imagePath;
                        imageCache.put(key, result.bitmap);
                    }
                }
            }
            AppLogger.logDebug("%sdoInBackground - finished work ", logPrefix);
            return result;
        }

        @Override
        protected void onPostExecute(FetchResult fetchImageResult) {
            final ImageFetchListener listener = listenerRef.get();
            if (listener == null) {
                AppLogger.logDebug("%sUser left context or adImageLoaderListener is not set. ", logPrefix);
                return;
            }
            // Cancellation and exitEarly are both reported as CANCELED with status 0, whatever was
            // loaded.
            if (isCancelled() || exitEarly) {
                // Notify the listener that the load was cancelled
                listener.onImageError(imagePath, FetchError.CANCELED, 0);
                AppLogger.logDebug("%sonPostExecute cancel", logPrefix);
                return;
            }

            if (fetchImageResult == null) {
                listener.onImageError(imagePath, FetchError.CANCELED, 0);
            } else {
                if (fetchImageResult.bitmap == null) {
                    listener.onImageError(imagePath, fetchImageResult.errorType, fetchImageResult.httpStatus);
                } else {
                    // filePath is null for animated GIFs, local files, background cache hits and
                    // files in the fallback directory.
                    listener.onImageLoaded(fetchImageResult.filePath);
                }
            }
        }

        @Override
        protected void onCancelled(FetchResult result) {
            super.onCancelled(result);
            AppLogger.logDebug("%sCancel loading %s", logPrefix, imagePath);
            // Wakes a task that is still blocked in the pause loop.
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
            ImageFetchListener listener = listenerRef.get();
            if (listener == null) {
                AppLogger.logDebug("%sUser left context or adImageLoaderListener is not set.", logPrefix);
            } else {
                listener.onImageError(imagePath, FetchError.CANCELED, 0);
            }
            if (result != null) {
                result.bitmap = null;
            }
        }
    }

    final String logPrefix = "Pre-load Ad image :";


    /**
     * Constructor for tagging and loading image
     *
     * @param activity {@link Activity} on which this image is shown
     * @param width    required width
     * @param height   required height
     */
    public AdImageFetcher(
            Activity activity,
            int width,
            int height
    ) {
        super(activity, width, height);
    }


    /**
     * Loads the image on a separate thread and notifies the listener when the result is ready.
     * Nothing happens if the image path is empty; if the required width or height is not
     * positive the load is reported as cancelled.
     *
     * @param imagePath             {@link String} to point to the place where the image is stored
     * @param clientAdImageLoadListener {@link ImageFetchListener}
     */
    public void fetchImage(final String imagePath, final ImageFetchListener clientAdImageLoadListener) {

        // An empty or null path returns without calling the listener.
        if (!TextUtils.isEmpty(imagePath)) {
            //report the load as cancelled if the required size is not positive
            if (UiUtils.checkFails(imageWidth > 0 && imageHeight > 0, String.format(
                    "%sUnsafe to decode images with a height or width less than or equal to zero %dW x %dH",
                    logPrefix, imageWidth, imageHeight))) {
                // Reported synchronously on the caller's thread, before any task starts.
                clientAdImageLoadListener.onImageError(imagePath, FetchError.CANCELED, -1);
                return;
            }

            // A cache hit is reported synchronously with the requested path.
            AvatarContent bitmap = imageCache != null ? imageCache.get(imagePath) : null;
            if (bitmap != null) {
                AppLogger.logDebug("%sFound in cache the image with imagePath=%s" ,logPrefix,imagePath);
                clientAdImageLoadListener.onImageLoaded(imagePath);
            } else if (activityRef.get() != null && activityRef.get().getResources() != null) {
                FetchTask task = new FetchTask(
                        clientAdImageLoadListener,
                        imageWidth,
                        imageHeight,
                        imagePath
                );
                task.executeOnExecutor(ThreadPools.BACKGROUND_EXECUTOR);

            }
        }
    }

    /**
     * Downloads or reads the image and decodes it into AvatarContent.
     *
     * @param sourceURL remote URL or local path of the image
     * @param width required width
     * @param height required height
     * @param scaleType scale type used when decoding a local file
     * @return FetchResult with the decoded image or the error
     */
    private FetchResult processImage(String sourceURL,
                                     int width, int height, android.widget.ImageView.ScaleType scaleType)
    {
        byte[] rawdata = null;
        Bitmap bitmap = null;
        FetchResult result;
        AppLogger.logDebug("%sprocessImageAndGetResponseCode %s", logPrefix, sourceURL);
        // The fetcher's own size fields are overwritten here. The decode calls below read those
        // fields.
        imageWidth = width;
        imageHeight = height;

        result = new FetchResult();
        Uri sourceLink = Uri.parse(sourceURL);
        // Only http and https are downloaded. Any other string, including one without a scheme, is
        // treated as a local file path.
        boolean isHttpScheme = "http".equalsIgnoreCase(sourceLink.getScheme()) || "https".equalsIgnoreCase(sourceLink.getScheme());
        int contentLength = 0;
        FileOutputStream fos = null;
        if (isHttpScheme) {
            if (!UiUtils.checkFails(httpLoader != null,
                    logPrefix + "No HttpLoader set for this ImageFetcher")) {
                //Use common network interface
                try {
                    // res[0] holds the bytes and an optional res[1] holds the Integer status. A
                    // null result is reported as CANCELED.
                    Object[] res = httpLoader.load(new URL(sourceURL));

                    if (res != null) {
                        if (res.length > 1 && res[1] instanceof Integer) {
                            result.httpStatus = (int) res[1];
                            // A status of -1 means unknown and is not an error. Example: 404
                            // returns SERVER before the body is used.
                            if (result.httpStatus != -1 && result.httpStatus != HttpURLConnection.HTTP_OK) {
                                result.errorType = FetchError.SERVER;
                                return result;
                            }
                        }

                        rawdata = (byte[]) res[0];
                        contentLength = rawdata.length;
                    } else {
                        result.errorType = FetchError.CANCELED;
                        return result;
                    }
                } catch (final MalformedURLException e) {
                    // A malformed URL is reported as NO_CONNECTION, the same as an I/O failure.
                    AppLogger.logError(e, logPrefix + "Image loading has Malformed URL ");
                    result.errorType = FetchError.NO_CONNECTION;
                } catch (final IOException e) {
                    AppLogger.logError(e, logPrefix + "Image loading hit io exception");
                    result.errorType = FetchError.NO_CONNECTION;
                } catch (final IllegalStateException e) {
                    result.errorType = FetchError.CLIENT;
                    AppLogger.logError(e, logPrefix + "HTTP headers issue hit, potential bad headers found ");
                } catch (final OutOfMemoryError e) {
                    handleOutOfMemory(e);
                    result.errorType = FetchError.OUT_OFF_MEMORY;
                }
            } else {
                AppLogger.logWarning("%sno http loader set, use URLConnection for loading %s ;", logPrefix, sourceURL);
                BufferedInputStream is = null;
                try {
                    // getContentLength is -1 when the length is unknown. Such a download always
                    // passes the maxFileSize check below.
                    URLConnection urlConnection = new URL(sourceURL).openConnection();
                    contentLength = urlConnection.getContentLength();
                    is = new BufferedInputStream(urlConnection.getInputStream());
                    rawdata = StreamUtils.readAll(is, contentLength);
                } catch (MalformedURLException e) {
                    AppLogger.logError(e, logPrefix + "Image loading has Malformed URL");
                    result.errorType = FetchError.NO_CONNECTION;
                } catch (IOException e) {
                    AppLogger.logError(e, logPrefix + "Image loading hit io exception");
                    result.errorType = FetchError.NO_CONNECTION;
                } catch (IllegalStateException e) {
                    result.errorType = FetchError.CLIENT;
                    AppLogger.logError(e, logPrefix + "HTTP headers issue hit, potential bad headers found ");
                } catch (OutOfMemoryError e) {
                    handleOutOfMemory(e);
                    result.errorType = FetchError.OUT_OFF_MEMORY;
                } finally {
                    StreamUtils.closeQuietly(is);
                }
            }

            // Animated GIFs within maxFileSize are kept as raw bytes, not scaled, and return
            // early. The saved copy's path is not stored, so filePath stays null. A WRITE or
            // OUT_OFF_MEMORY error is set while bitmap is still non-null.
            if (contentLength <= maxFileSize && rawdata != null && ImageUtil.isAnimatedGifBytes(rawdata)) {
                result.bitmap = new AvatarContent(CachedImage.create(rawdata));
                try {
                    saveToTempFile(rawdata, sourceLink);
                } catch (IOException e) {
                    result.errorType = FetchError.WRITE;
                    AppLogger.logError(e, logPrefix + "Failed to save the clientAd image data in a temporary file");
                } catch (OutOfMemoryError e) {
                    handleOutOfMemory(e);
                    result.errorType = FetchError.OUT_OFF_MEMORY;
                }
                return result;
            }


        } else {
            // File.length is 0 for a missing file, so a missing path passes the size check. The
            // cast to int only happens once the length fits in an int.
            File local = new File(sourceURL);
            // small local animated GIFs are loaded as they are
            if (local.length() < Integer.MAX_VALUE && (int) local.length() <= maxFileSize) {
                String fileName = sourceLink.getPath();
                if (ImageUtil.isAnimatedGif(fileName)) {
                    result.bitmap = new AvatarContent(CachedImage.fromPath(fileName));
                    return result;
                }
            }
        }

        AvatarContent avatarContent = null;
        if (isHttpScheme) {
            if (rawdata != null) {
                ByteArrayInputStream remoteSourceStream = new ByteArrayInputStream(rawdata);
                File file = null;
                try {
                    // A file created in the fallback application cache dir is never reported as
                    // kept.
                    File dir = getAdsCacheDir();
                    boolean createdSuccessfully = true;
                    if (dir == null) {
                        AppLogger.logWarning("%sNot able to create the ads subfolder. Using application cache dir.", logPrefix);
                        file = File.createTempFile(tempFilePrefix(sourceLink), null, Alaska.getInstance().getCacheDir());
                        createdSuccessfully = false; //a file in the application cache dir is not kept
                    } else {
                        file = File.createTempFile(tempFilePrefix(sourceLink), null, dir);
                    }
                    fos = new FileOutputStream(file);
                    StreamUtils.copy(remoteSourceStream, fos);
                    // The bytes are written to disk first and decoded from the file, scaled toward
                    // imageWidth x imageHeight.
                    bitmap = ImageUtil.decodeScaledBitmap(file.getAbsolutePath(),
                            new Point(imageWidth, imageHeight), getDecodeConfig());
                    if (bitmap != null) {
                        // Without a live activity no image is built, and the file is deleted in
                        // the finally block.
                        if (activityRef.get() != null && activityRef.get().getResources() != null) {
                            avatarContent = new AvatarContent(activityRef.get().getResources(), bitmap);
                        }
                    }
                    // The file is kept only while more than 10485760 bytes (10 * 1024 * 1024) are
                    // free on its partition. With too little space the image is still returned
                    // with errorType WRITE.
                    if (file != null) {
                        if (avatarContent != null) {
                            // keep the file only while more than 10 MB stay free
                            if (file.getFreeSpace() > 10485760L) {
                                if (createdSuccessfully) {
                                    result.filePath = file.getAbsolutePath();
                                } else {
                                    //delete it as it will not be saved anyway.
                                    file.delete();
                                }
                            } else {
                                AppLogger.logWarning("%sNot enough space to save the image data in a file.", logPrefix);
                                result.errorType = FetchError.WRITE;
                                file.delete();
                            }
                        }
                    }
                } catch (IOException e) {
                    result.errorType = FetchError.IO;
                    AppLogger.logError(e, logPrefix + "Not able to copy or to read from a temporary file in order to create images");
                } catch (OutOfMemoryError e) {
                    result.errorType = FetchError.OUT_OFF_MEMORY;
                    handleOutOfMemory(e);
                } finally {
                    // fos is closed before the delete below runs.
                    StreamUtils.closeQuietly(remoteSourceStream);
                    StreamUtils.closeQuietly(fos);
                    // a file that did not produce an image is never kept
                    if (avatarContent == null && file != null) {
                        // A file that produced no image is never kept.
                        file.delete();
                    }
                }
            }
        } else  {
            try {
                // Only IOException is caught here. An out-of-memory error from a local decode
                // propagates to fetchInBackground, which clears the cache and retries.
                bitmap = ImageUtil.decodeOrientedBitmap(sourceLink.getPath(),  new Point(imageWidth, imageHeight), getDecodeConfig(), decodeOption, scaleType);
                if (bitmap != null && activityRef.get() != null && activityRef.get().getResources() != null) {
                    avatarContent = new AvatarContent(activityRef.get().getResources(), bitmap);
                }
            } catch (IOException e) {
                result.errorType = FetchError.IO;
                AppLogger.logError(e, logPrefix + "Not able to read from file in order to create images");
            }
        }
        // A null bitmap leaves whatever errorType was set, which is UNKNOWN if the decode just
        // returned null.
        result.bitmap = avatarContent;
        return result;
    }

    /**
     * Saves the downloaded image to a temporary file.
     * This method is blocking.
     * @throws IOException if there is not enough space or the file could not be written
     *
     * @param data Bytes of the downloaded image.
     * @param sourceUrl remote source of the image
     */
    private String saveToTempFile(byte[] data, Uri sourceUrl) throws IOException, OutOfMemoryError {

        // Null data returns null without creating a file.
        if (data == null) {
            return null;
        }

        String path = null;
        ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
        FileOutputStream fos = null;
        File file = null;

        try {
            // If getAdsCacheDir returns null, createTempFile uses the default temporary directory.
            file = File.createTempFile(tempFilePrefix(sourceUrl), null, getAdsCacheDir());
            // Example: 10.2 MB free minus 0.5 MB of data is 9.7 MB, which is below 10 MB, so the
            // save fails with IOException.
            if (file.getFreeSpace() - data.length < 10485760L) {
                throw new IOException("Not enough space to save the image data");
            }
            AppLogger.logDebug("%sSave in temp file %s", logPrefix, file.getPath());
            fos = new FileOutputStream(file);
            StreamUtils.copy(dataStream, fos);
            path = file.getAbsolutePath();
        } finally {
            StreamUtils.closeQuietly(dataStream);
            StreamUtils.closeQuietly(fos);
            if (path == null && file != null) {
                file.delete();
            }
        }

        return path;
    }

    /**
     *  Creates the Ad images sub folder in the cache dir. This method will return either a
     *  {@link java.io.File} pointing to a directory in the external cache, the internal cache,
     *  or null if the directory could not be created.
     *
     * @return {@code null} in case of failure.
     */
    private static File getAdsCacheDir() {
        // room becomes true only when a usable directory exists. The external cache is tried first
        // and the internal cache second. A non-directory with the same name also causes the
        // fallback.
        boolean room = false;
        File file = Alaska.getInstance().getExternalCacheDir();
        final String cacheSubFolderName = getAdsSubfolderName();

        if (file != null) {
            file = new File(Alaska.getInstance().getExternalCacheDir() + cacheSubFolderName);
            if (!file.exists()) {
                room = file.mkdir();
            } else {
                room = file.isDirectory();
            }
        } else {
            AppLogger.logDebug("Not able to create an external cache dir for  %s", cacheSubFolderName);
            file = null;
        }

        if(!room) {
            file = new File(Alaska.getInstance().getCacheDir() + cacheSubFolderName);
            if (!file.exists()) {
                room = file.mkdir();
            } else {
                room = file.isDirectory();
            }
        }
        // Null when neither cache location gives a usable directory.
        return !room ? null : file;
    }

    /**
     * Gets the ads sub folder name.
     */
    static String getAdsSubfolderName() {
        // Produces a leading separator plus "clientads", so appending it to a cache dir path
        // yields a child path.
        return String.format("%s%s", File.separator, "clientads");
    }

    /**
     * Deletes the folder and all it's contents
     * @param file {@link java.io.File}
     * @return true if the whole directory was deleted successfully. Returns false if there
     * was issues deleting any of the files in the directory.
     */
    static boolean deleteRecursively(File file){
        // Only the contents are deleted, not the directory passed in. A non-directory or an
        // unreadable directory gives no listing and returns true.
        boolean res = true;
        File[] files = file.listFiles();
        if (files != null) {
            for (File myfile : files) {
                if (myfile.isDirectory()) {
                    // Contents go first because File.delete fails on a non-empty directory.
                    res &= deleteRecursively(myfile);
                }
                if (!myfile.delete()) {
                    AppLogger.logWarning("Failed to delete " + myfile);
                    res = false;
                } else {
                    AppLogger.logDebug("Deleted file  " + myfile);
                }
            }
        }
        return res;
    }

    /**
     * Returns a temp file prefix from the last path segment, padded to the three characters
     * that File.createTempFile requires.
     */
    private static String tempFilePrefix(Uri uri) {
        String segment = uri.getLastPathSegment();
        if (segment == null) {
            segment = "";
        }
        while (segment.length() < 3) {
            segment += "_";
        }
        return segment;
    }

    /**
     * Only reports and logs the error. Callers set errorType themselves.
     */
    private void handleOutOfMemory(final OutOfMemoryError e) {
        Alaska.getEventTracker().trackOutOfMemory();
        AppLogger.logError(e, logPrefix + "Image loading hit oom exception");
    }
}
