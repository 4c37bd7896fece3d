package com.welbetia.util.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;

/**
 * Listens to the service's messages for media that finished arriving (a received video, a shared
 * picture) and hands each such file to the media scanner, so it shows up in the gallery.
 * Subclasses tell which messages carry such a file.
 */
public abstract class MediaMessageHandler implements EventListener {
    protected final Context context;

    public MediaMessageHandler(Context context) {
        this.context = context;
    }

    /** The local path of the media file the message announces, or null. */
    public abstract String extractPath(ServiceMessage message);

    @Override
    public void onEvent(ServiceMessage message) {
        final String path = extractPath(message);
        if (path != null && !path.isEmpty()) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    @Override
    public void onResync() {
    }
}
