/*
 * A raw AsyncTask that turns its first string parameter into an AvatarContent using the context's
 * resources, then on the UI thread pushes a non-null result into the callback observable. Errors
 * are swallowed and leave a null result; an out-of-memory error is also tracked and recorded in
 * oomOccurred for subclasses.
 */
package com.welbetia.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.util.ObservableValue;
import com.welbetia.model.AvatarContent;

/**
 * AsyncTask to load the image asynchronously then set it in the specified callback
 */
public class ImageLoadTask extends AsyncTask{

    private final Context context;
    protected final ObservableValue<AvatarContent> callback;
    /**
     * Set only on the background thread inside decodeImage and read later by result handlers;
     * nothing resets it after construction.
     */
    boolean oomOccurred;

    @Override
    protected Object doInBackground(Object[] params) {
        return decodeImage((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((AvatarContent)result);
    }

    public ImageLoadTask(Context context, ObservableValue<AvatarContent> callback) {
        this.callback = callback;
        this.context = context;
        oomOccurred = false;
    }

    private AvatarContent decodeImage(final String ... params) {
        AvatarContent result = null;
        // Only params[0] is used; execute must pass at least one string, or this index throws.
        final String imagePath = params[0];
        if (imagePath == null) {
            AppLogger.logError("Image path cannot be null");
        } else {
            try {
                result = new AvatarContent(context.getResources(), imagePath);
            } catch (Exception e) {
                AppLogger.logError(e);
            } catch (OutOfMemoryError e) {
                // Remember the out-of-memory error so the result handler can react to it
                AppLogger.logError(e);
                Alaska.getEventTracker().trackOutOfMemory();
                oomOccurred = true;
            }
        }

        return result;
    }

    protected void deliverResult(final AvatarContent result) {
        if (callback != null && result != null) {
            callback.set(result);
        }
    }
}
