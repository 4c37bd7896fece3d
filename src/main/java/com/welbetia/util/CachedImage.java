package com.welbetia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.welbetia.model.AvatarContent;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.image.ThumbnailCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The picture of a channel post: where it is (its url, and a local copy once downloaded), its size,
 * and the post it belongs to. It renders into a picture view, downloading the picture once and
 * keeping it in the cache given (by url).
 */
public class CachedImage {

    private static final String TAG = "CachedImage";

    public final String id;
    public final String postId;
    public final String postUri;
    /** Where the picture is served from. */
    public final String url;
    public final String imageUrl;
    public final String sourceUri;
    public final String mimeType;
    public int width;
    public int height;
    /** The local copy: the picture itself when it is on this device, else once downloaded (null before). */
    public String path;
    public String localUri;

    private LoadTask task;
    private ObservingImageView target;

    public CachedImage(String id, String postId, String postUri, String url, String mimeType, int width, int height) {
        this.id = id;
        this.postId = postId;
        this.postUri = postUri;
        this.url = url;
        this.imageUrl = url;
        this.sourceUri = url;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        // a picture on this device is its own local copy
        this.path = url != null && "file".equals(Uri.parse(url).getScheme()) ? Uri.parse(url).getPath() : null;
    }

    public String getUrl() {
        return url;
    }

    public String getPostId() {
        return postId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Shows the picture in view (and the view), scaled to cover width x height: from cache (when
     * given) or the local copy at once, else after downloading it.
     */
    public void load(ObservingImageView view, ThumbnailCache cache, int width, int height) {
        cancel();
        target = view;
        AvatarContent cached = cache == null ? null : cache.get(url);
        if (cached != null) {
            view.setObservableImage(cached);
            view.setVisibility(View.VISIBLE);
            return;
        }
        task = new LoadTask(view, cache, width, height);
        task.executeOnExecutor(ThreadPools.imageExecutor);
    }

    /** As {@link #load(ObservingImageView, ThumbnailCache, int, int)}; the media key names the picture in logs. */
    public void load(ObservingImageView view, ThumbnailCache cache, int width, int height, String mediaKey) {
        load(view, cache, width, height);
    }

    /** Stops a download in progress; the view keeps what it shows. */
    public void cancel() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /** Stops a download and empties the view it was for. */
    public void release() {
        cancel();
        if (target != null) {
            target.cleanup();
            target = null;
        }
    }

    private File download(File dir) throws IOException {
        if ("file".equals(Uri.parse(url).getScheme())) {
            // a picture on this device is its own copy
            return new File(Uri.parse(url).getPath());
        }
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(dir, (postId == null ? "" : postId + "_") + (name == null ? "image" : name));
        if (file.exists() && file.length() > 0) {
            return file;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        FileOutputStream out = null;
        boolean complete = false;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            StreamUtils.copy(in, out);
            complete = true;
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
        return file;
    }

    private final class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final ObservingImageView view;
        private final ThumbnailCache cache;
        private final int reqWidth;
        private final int reqHeight;
        private final File dir;

        LoadTask(ObservingImageView view, ThumbnailCache cache, int reqWidth, int reqHeight) {
            this.view = view;
            this.cache = cache;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.dir = view.getContext().getCacheDir();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                File file = path != null ? new File(path) : download(dir);
                path = file.getAbsolutePath();
                localUri = Uri.fromFile(file).toString();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int sample = 1;
                while (reqWidth > 0 && reqHeight > 0
                        && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                    sample *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                return BitmapFactory.decodeFile(path, options);
            } catch (IOException | OutOfMemoryError e) {
                Log.w(TAG, "Could not load " + url, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (task != this || bitmap == null) {
                return;
            }
            task = null;
            AvatarContent content = new AvatarContent(view.getResources(), bitmap);
            if (cache != null) {
                cache.put(url, content);
            }
            view.setObservableImage(content);
            view.setVisibility(View.VISIBLE);
        }
    }
}
