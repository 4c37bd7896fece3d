package com.welbetia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.zennonix.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Helpers for files: copying, reading, sizes, names and types.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Copies source to dest, replacing it; failures are logged. */
    public static void copyFile(File source, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            android.util.Log.w("FileUtils", "Could not copy " + source + " to " + dest, e);
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }

    /** Copies the file; unlike copyFile(File, File), a failure reaches the caller. */
    public static void copyFile(String sourcePath, String destPath) throws IOException {
        java.nio.channels.FileChannel in = new FileInputStream(sourcePath).getChannel();
        try {
            java.nio.channels.FileChannel out = new FileOutputStream(destPath).getChannel();
            try {
                in.transferTo(0, in.size(), out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /** Deletes what uri names (a file, or content). */
    public static void deleteUri(Context context, Uri uri) {
        StorageUtil.deleteFile(context, uri);
    }

    public static boolean exists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /** Whether path names an existing file (not a directory). */
    public static boolean isExistingFile(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    public static File toFile(String path) {
        return new File(path);
    }

    public static String toAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }

    /** The size of the file at path in megabytes, 0 if there is none. */
    public static long getFileSize(String path) {
        return path == null ? 0L : new File(path).length() / (1024L * 1024L);
    }

    /** A size in bytes for display ("1.2 MB"). */
    public static String formatFileSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /** The extension of a file name, lower case, without the dot; "" if it has none. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < slash) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The MIME type of a file by its extension, or null. */
    public static String getMimeType(File file) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
    }

    private static String mimeType(String path) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path));
        return mime == null ? "" : mime;
    }

    public static boolean isImagePath(String path) {
        return mimeType(path).startsWith("image/");
    }

    /** Pictures and videos, of which a thumbnail can be made. */
    public static boolean hasThumbnail(String path) {
        String mime = mimeType(path);
        return mime.startsWith("image/") || mime.startsWith("video/");
    }

    /** Pictures, videos and audio. */
    public static boolean isMediaFileType(String path) {
        String mime = mimeType(path);
        return mime.startsWith("image/") || mime.startsWith("video/") || mime.startsWith("audio/");
    }

    /** Types of which only one can be shared at a time: animated pictures (GIF). */
    public static boolean isLimitedFileType(String path) {
        return "gif".equals(getExtension(path));
    }

    /** A contact card (vCard). */
    public static boolean isContactCard(String path) {
        String ext = getExtension(path);
        return "vcf".equals(ext) || "vcard".equals(ext);
    }

    /** The icon of a file's type: picture, audio or any other file. */
    public static int getFileIcon(String path) {
        String mime = mimeType(path);
        if (mime.startsWith("image/")) {
            return R.drawable.filetype_pic;
        }
        if (mime.startsWith("audio/")) {
            return R.drawable.filetype_music;
        }
        return R.drawable.filetype_generic;
    }

    /** The whole file at path; empty when it can't be read. */
    public static byte[] readBytes(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return StreamUtils.readAll(in, (int) Math.max(16, new File(path).length()));
        } catch (IOException e) {
            return new byte[0];
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    /** The JSON object in the file at path, or null if it can't be read or parsed. */
    public static JSONObject readJson(String path) {
        try {
            return new JSONObject(new String(readBytes(path), "UTF-8"));
        } catch (java.io.UnsupportedEncodingException | JSONException e) {
            return null;
        }
    }

    /** The file path of a content or file Uri, or null when it has none. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
        return uri.getPath();
    }
}
