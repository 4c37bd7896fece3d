/*
 * Builds a view intent for a local media file and passes it to whichever installed app accepts it.
 * The MIME type comes from the path's extension through the platform's type map. When no type is
 * found, the file is offered as a video. A missing player is only logged, so the caller gets no
 * sign of failure.
 */
package com.welbetia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zennonix.app.AppLogger;

import java.io.File;

/**
 * Opens the media file of a message (a video, a voice note) in an app of the device that plays it.
 */
public final class MediaLauncher {

    private MediaLauncher() {
    }

    public static void open(Activity activity, String path) {
        // An empty or null path does nothing: no intent is built.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType == null ? "video/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(e);
        }
    }
}
