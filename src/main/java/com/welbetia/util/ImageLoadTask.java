package com.welbetia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * Decodes the picture of a local file off the main thread and hands it to its callback (null when
 * the file gives no picture).
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    /** Told the decoded picture, on the main thread. */
    public interface Callback {
        void onImageLoaded(Bitmap bitmap);
    }

    protected final Context context;
    private final Callback callback;

    public ImageLoadTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        if (paths.length == 0 || paths[0] == null) {
            return null;
        }
        return BitmapFactory.decodeFile(paths[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (callback != null) {
            callback.onImageLoaded(bitmap);
        }
    }
}
