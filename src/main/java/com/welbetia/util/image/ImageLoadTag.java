package com.welbetia.util.image;

import android.app.Activity;

import com.welbetia.util.HttpFetcher;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * The state an image fetcher that loads pictures for an activity shares with its background
 * tasks: the activity (held weakly), the size pictures are scaled toward, the memory cache, the
 * HTTP loader, and the lock that holds the tasks while work is paused.
 */
public abstract class ImageLoadTag {

    /** Fetches the bytes at an address: {bytes, Integer status}, or null when the fetch was dropped. */
    public interface HttpLoader {
        Object[] load(URL url) throws IOException;
    }

    /** Animated GIFs up to this many bytes are kept as they are rather than scaled. */
    protected int maxFileSize = 1024 * 1024;

    protected final WeakReference<Activity> activityRef;
    protected int imageWidth;
    protected int imageHeight;
    protected ThumbnailCache imageCache;
    protected HttpLoader httpLoader;
    /** Whether decoded pictures also go into the decode cache (see {@link #getDecodeConfig()}). */
    protected boolean decodeOption = true;
    /** Whether fetched pictures may come from the HTTP cache. */
    public boolean diskCacheEnabled = true;

    protected final Object pauseLock = new Object();
    protected boolean pauseWork;
    protected volatile boolean exitEarly;

    protected ImageLoadTag(Activity activity, int width, int height) {
        activityRef = new WeakReference<Activity>(activity);
        imageWidth = width;
        imageHeight = height;
    }

    /** Downloads go through this fetcher, with its status. */
    public void setFetcher(final HttpFetcher fetcher) {
        httpLoader = fetcher == null ? null : new HttpLoader() {
            @Override
            public Object[] load(URL url) throws IOException {
                return fetcher.fetchWithStatus(url);
            }
        };
    }

    public void setMemoryCache(ThumbnailCache cache) {
        imageCache = cache;
    }

    /** The cache decodes go through: the memory cache. */
    protected ThumbnailCache getDecodeConfig() {
        return imageCache;
    }
}
