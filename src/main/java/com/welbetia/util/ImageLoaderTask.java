package com.welbetia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welbetia.model.AvatarContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a picture from its address (a channel post's picture shown full screen) off the main
 * thread, into an avatar content that keeps the picture's bytes; null when it cannot be had.
 */
public class ImageLoaderTask extends AsyncTask<String, Void, AvatarContent> {
    private static final String TAG = "ImageLoaderTask";

    protected final Context context;

    public ImageLoaderTask(Context context) {
        this.context = context;
    }

    @Override
    protected AvatarContent doInBackground(String... addresses) {
        if (addresses.length == 0 || addresses[0] == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new URL(addresses[0]).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return new AvatarContent(context.getResources(), out.toByteArray(), (byte) 0);
        } catch (IOException e) {
            Log.w(TAG, "Could not load " + addresses[0], e);
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    @Override
    protected void onPostExecute(AvatarContent content) {
    }
}
