package com.mod.libs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zennonix.app.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers of the picture picker: where a picked gallery picture is, a copy of it, the temporary
 * file the copy goes to, and the picker's settings.
 */
public final class TTR {
    private final Context context;

    public TTR(Context context) {
        this.context = context;
    }

    /**
     * The path of the picture a gallery pick returned: the media store's file path, or the
     * picture's content copied to the temporary file when the store names no path.
     */
    public String GetGalleryFileName(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            AppLogger.logError(e, "picked picture not found in the media store");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out;
            try {
                out = new FileOutputStream(GetTempPicFile());
            } catch (IOException e) {
                in.close();
                throw e;
            }
            copy(in, out);
            return GetTempPicFile();
        } catch (IOException e) {
            AppLogger.logError(e, "picked picture not read");
            return null;
        }
    }

    /** Copies the file; a missing source or a failed copy leaves the target as it was. */
    public boolean CopyFile(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        if (new File(from).getAbsolutePath().equals(new File(to).getAbsolutePath())) {
            return true;
        }
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out;
            try {
                out = new FileOutputStream(to);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            copy(in, out);
            return true;
        } catch (IOException e) {
            AppLogger.logError(e, "picture not copied");
            return false;
        }
    }

    /** The temporary file a picked picture is copied to. */
    public String GetTempPicFile() {
        return new File(context.getCacheDir(), "temp_pic.jpg").getAbsolutePath();
    }

    /** Whether the setting has never been stored (the app's default preferences). */
    public boolean FreshSharedVar(String key) {
        return !android.preference.PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    public boolean GetSharedBool(String key) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
