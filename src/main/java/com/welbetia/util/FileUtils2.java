package com.welbetia.util;

import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.UUID;

/**
 * Paths exchanged with the messaging core, and files encoded to be sent inline.
 */
public final class FileUtils2 {

    /** How a file is encoded to be sent inline. */
    public enum Encoding {
        /** Base64 without line breaks. */
        DEFAULT
    }

    /** Where a shared file goes. */
    public enum Target {
        /** An asset shared in a chat. */
        ASSET
    }

    private static final String FILE_SCHEME = "file://";

    private FileUtils2() {
    }

    /** A new unique id (for a file name). */
    public static String getUuid() {
        return UUID.randomUUID().toString();
    }

    /** A path the core gave (possibly a file: Uri) as a local file path. */
    public static String resolvePath(String path) {
        if (path == null) {
            return null;
        }
        return path.startsWith(FILE_SCHEME) ? Uri.parse(path).getPath() : path;
    }

    /** A local path as the absolute path the core takes; throws IllegalArgumentException for no path. */
    public static String toNativePath(String path) {
        String local = resolvePath(path);
        if (local == null || local.isEmpty()) {
            throw new IllegalArgumentException("No path: " + path);
        }
        return new File(local).getAbsolutePath();
    }

    /** A local path as a file: Uri string. */
    public static String toUriString(String path) {
        if (path == null || path.startsWith(FILE_SCHEME)) {
            return path;
        }
        return Uri.fromFile(new File(path)).toString();
    }

    /** The path under which file is shared to target: its absolute path. */
    public static String buildSharePath(File file, Target target) {
        if (!file.exists()) {
            throw new IllegalArgumentException("No file " + file);
        }
        return file.getAbsolutePath();
    }

    /** The content of the file at path, encoded. */
    public static String encodeFile(String path, Encoding encoding) {
        return Base64.encodeToString(FileUtils.readBytes(path), Base64.NO_WRAP);
    }

    /** The content of the file at path as a data: URI ("data:image/jpeg;base64,..."). */
    public static String encodeFileWithPrefix(String path, Encoding encoding) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtension(path));
        return "data:" + (mime == null ? "application/octet-stream" : mime) + ";base64," + encodeFile(path, encoding);
    }
}
