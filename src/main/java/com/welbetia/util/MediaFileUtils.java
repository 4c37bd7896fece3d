package com.welbetia.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files the media screens make (thumbnails of what is about to be sent) and where they go.
 */
public final class MediaFileUtils {

    /** The folders of the media files, under the app's directory of the external storage. */
    public enum Folder {
        THUMBNAILS("thumbnails");

        final String name;

        Folder(String name) {
            this.name = name;
        }
    }

    private MediaFileUtils() {
    }

    /** A path in folder for a file named after base that no file holds yet ("base.jpg", "base_1.jpg", ...). */
    public static String createUniqueName(String base, Folder folder) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "BBM"), folder.name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, base + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ".jpg");
        }
        return file.getAbsolutePath();
    }

    /** Writes bitmap to path as a JPEG; returns whether it was written (a null bitmap isn't). */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            Log.w("MediaFileUtils", "Could not write " + path, e);
            return false;
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }
}
