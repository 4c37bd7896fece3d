package com.welbetia.util.image;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welbetia.model.AvatarContent;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.HttpFetcher;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures into image views off the main thread: a key is either a web address (fetched with
 * the fetcher if given) or a file path (Uri-encoded paths too). Pictures are scaled down to the size
 * given, kept in a memory cache by key, and shown with a fade-in; a placeholder is shown while
 * loading. A view that is given another key before its picture arrives gets only the last one.
 */
public class ImageLoader extends ImageRecycler {

    /** Whether pictures fade in when they arrive (these and fadeIn must stay on). */
    public boolean fadeInEnabled = true;
    public boolean fadeEnabled = true;
    public boolean crossFadeBitmap = true;
    /** Whether the placeholder (or loading image) is shown while a picture loads. */
    public boolean showPlaceholder = true;
    public boolean loadingImageEnabled = true;
    /** Whether fetched pictures may come from (and go to) the HTTP cache. */
    public boolean diskCacheEnabled = true;
    public boolean useDiskCache = true;

    /** The memory cache of pictures by key. */
    public ThumbnailCache cache;

    protected final Context context;
    private int imageWidth;
    private int imageHeight;
    private int placeholderId;
    private final List<HttpFetcher> fetchers = new ArrayList<HttpFetcher>();
    private final ImageRecycler.LoadCallback callback;
    /** Puts arrived pictures into their views in place of the default when set. */
    private ImageRecycler.ImageBinder binder;
    private final Map<ImageView, LoadTask> pending = new WeakHashMap<ImageView, LoadTask>();
    private boolean stopped;

    /** Loads pictures scaled to fit size x size (no scaling for a size of 0 or less). */
    public ImageLoader(Context context, int size) {
        this(context, size, size, null);
    }

    public ImageLoader(Context context, int width, int height) {
        this(context, width, height, null);
    }

    /** Loads pictures at their size and tells callback of each one shown. */
    public ImageLoader(Context context, ImageRecycler.LoadCallback callback) {
        this(context, -1, -1, callback);
    }

    private ImageLoader(Context context, int width, int height, ImageRecycler.LoadCallback callback) {
        this.context = context;
        this.imageWidth = width;
        this.imageHeight = height;
        this.callback = callback;
        this.cache = ThumbnailCache.create(new ThumbnailCache.ImageLoaderConfig(), context);
    }

    // ---- Configuration

    /** Makes a new memory cache taking the share of memory config gives. */
    public void setConfig(ThumbnailCache.ImageLoaderConfig config) {
        this.cache = ThumbnailCache.create(config, context);
    }

    public ThumbnailCache getImageCache() {
        return cache;
    }

    /** The fetcher of web pictures (replacing those set before). */
    public void setFetcher(HttpFetcher fetcher) {
        fetchers.clear();
        fetchers.add(fetcher);
    }

    public void addFetcher(HttpFetcher fetcher) {
        fetchers.add(fetcher);
    }

    public void setPlaceholder(int drawableId) {
        this.placeholderId = drawableId;
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    // ---- Loading

    public void loadImage(String key, ImageView view) {
        loadImage(key, view, imageWidth, imageHeight);
    }

    /** Shows the picture of key in view, scaled to fit width x height. */
    public void loadImage(String key, ImageView view, int width, int height) {
        if (view == null) {
            return;
        }
        cancel(view);
        if (key == null || key.isEmpty() || stopped) {
            showPlaceholder(view);
            return;
        }
        AvatarContent cached = useMemoryCache && cache != null ? cache.get(key) : null;
        if (cached != null) {
            show(view, cached, false);
            return;
        }
        showPlaceholder(view);
        LoadTask task = new LoadTask(view, key, width, height);
        pending.put(view, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showPlaceholder(ImageView view) {
        if (showPlaceholder && loadingImageEnabled && placeholderId != 0) {
            view.setImageResource(placeholderId);
        } else {
            view.setImageDrawable(null);
        }
    }

    void show(ImageView view, AvatarContent content, boolean arrived) {
        if (binder != null) {
            binder.bind(view, content);
        } else if (view instanceof ObservingImageView) {
            ((ObservingImageView) view).setObservableImage(content);
        } else {
            view.setImageDrawable(content.getDrawable());
        }
        if (arrived && fadeIn && fadeInEnabled && fadeEnabled) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(200L).start();
        }
        if (callback != null) {
            callback.onImageReady(view, content);
        }
    }

    /** Decodes the picture of key: fetched when it is a web address, else read from its file. */
    Bitmap decode(String key, int width, int height) throws IOException {
        if (key.startsWith("http://") || key.startsWith("https://")) {
            if (fetchers.isEmpty()) {
                try (java.io.InputStream input = new URL(key).openStream()) {
                    return decodeBytes(com.welbetia.util.StreamUtils.readAll(input, -1), width, height);
                }
            }
            byte[] bytes = fetchers.get(0).fetchBytes(new URL(key));
            return bytes == null ? null : decodeBytes(bytes, width, height);
        }
        String path = Uri.decode(key);
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        return loadBitmap(path, width, height, null, false, false, ImageView.ScaleType.CENTER_INSIDE);
    }

    private final class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView view;
        private final String key;
        private final int width;
        private final int height;

        LoadTask(ImageView view, String key, int width, int height) {
            this.view = view;
            this.key = key;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                return decode(key, width, height);
            } catch (IOException | OutOfMemoryError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (pending.get(view) != this) {
                return;
            }
            pending.remove(view);
            if (bitmap == null || stopped) {
                return;
            }
            AvatarContent content = new AvatarContent(context.getResources(), bitmap);
            if (useMemoryCache && cache != null) {
                cache.put(key, content);
            }
            show(view, content, true);
        }
    }

    // ---- Stopping

    private void cancel(ImageView view) {
        LoadTask task = pending.remove(view);
        if (task != null) {
            task.cancel(false);
        }
    }

    /** Drops the pictures not loaded yet. */
    public void cancelPending() {
        for (LoadTask task : new ArrayList<LoadTask>(pending.values())) {
            task.cancel(false);
        }
        pending.clear();
    }

    /** Stops loading for good (the activity is going away) and empties the cache. */
    public void release() {
        stopped = true;
        cancelPending();
        if (cache != null) {
            cache.evictAll();
        }
    }

    public void release(Activity activity) {
        release();
    }

    /** Empties the memory cache. */
    public void clear() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    /** Empties view (and forgets what it was loading). */
    public static void clear(ImageView view) {
        if (view != null) {
            view.setImageDrawable(null);
        }
    }

    // ---- Decoding

    private static int sampleSize(int sourceWidth, int sourceHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (sourceWidth / (sample * 2) >= width && sourceHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    static Bitmap decodeBytes(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * The picture at path, read at the smallest power-of-two reduction that still covers
     * width x height; with shouldCache it is also put in cache (under its path).
     */
    public static Bitmap loadBitmap(String path, int width, int height, ThumbnailCache cache, boolean shouldCache,
                                    boolean unused, ImageView.ScaleType scaleType) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && shouldCache && cache != null) {
            cache.put(path, new AvatarContent(Resources.getSystem(), bitmap));
        }
        return bitmap;
    }

    public boolean hasBinder() {
        return binder != null;
    }

    /** Pictures go into their views through binder from now on. */
    public void setBinder(ImageRecycler.ImageBinder binder) {
        this.binder = binder;
    }

    // ---- Requests of a picture of a local file whose size a chat bubble waits for (FileTransferOpener)

    /** The latest background load of such a request. */
    public com.welbetia.util.ImageLoadTask loadTask;

    /** A picture to show in imageView: from url or from the file at path, with what the listener is told. */
    public static final class Request<T> {
        public final ImageView imageView;
        public final String url;
        public final String path;
        public final int placeholder;
        public final T options;
        public final com.welbetia.messages.viewholders.group.VideoChatViewHolder.ImageSizeListener listener;

        public Request(ImageView imageView, String url, String path, int placeholder, T options,
                com.welbetia.messages.viewholders.group.VideoChatViewHolder.ImageSizeListener listener) {
            this.imageView = imageView;
            this.url = url;
            this.path = path;
            this.placeholder = placeholder;
            this.options = options;
            this.listener = listener;
        }

        /** The parts of a request, set one by one. */
        public static final class Builder<T> {
            public ImageView imageView;
            public String url;
            public String path;
            public int placeholder;
            public T options;
            public com.welbetia.messages.viewholders.group.VideoChatViewHolder.ImageSizeListener listener;
        }
    }

    /** Tells the listener the size of the picture; nothing without a listener or a picture. */
    public static void notifyListener(com.welbetia.messages.viewholders.group.VideoChatViewHolder.ImageSizeListener listener,
            Context context, Bitmap bitmap) {
        if (listener != null && bitmap != null) {
            listener.onSizeResolved(new android.graphics.Point(bitmap.getWidth(), bitmap.getHeight()));
        }
    }

    /** A request's loaded picture: cached by its path, told to the listener and shown if the view is still there. */
    public static final class ImageLoadCallback implements com.welbetia.util.ImageLoadTask.Callback {
        private final ImageLoader imageLoader;
        private final java.lang.ref.WeakReference<ImageView> reference;
        private final Request request;

        public ImageLoadCallback(ImageLoader imageLoader, java.lang.ref.WeakReference<ImageView> reference, Request request) {
            this.imageLoader = imageLoader;
            this.reference = reference;
            this.request = request;
        }

        @Override
        public void onImageLoaded(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            if (imageLoader.cache != null) {
                imageLoader.cache.put(request.path, new AvatarContent(imageLoader.context.getResources(), bitmap));
            }
            ImageView view = reference.get();
            if (view != null) {
                notifyListener(request.listener, view.getContext(), bitmap);
                view.setImageBitmap(bitmap);
            }
        }
    }
}
