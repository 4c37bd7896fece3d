package com.welbetia.util;

import android.os.Environment;

import java.io.File;

/**
 * Where the media the user sends are kept (copied or compressed before sending).
 */
public final class MediaShareUtil {

    /** The kinds of media sent. */
    public enum Type {
        IMAGE("Images"),
        VIDEO("Videos");

        final String directoryName;

        Type(String directoryName) {
            this.directoryName = directoryName;
        }
    }

    private MediaShareUtil() {
    }

    /** The path of the directory of the media of type that were sent; made if missing. */
    public static String getSentDirectory(Type type) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "BBM/Sent"), type.directoryName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The path a sent picture named name is copied to. */
    public static String getCopyPath(String name) {
        return new File(getSentDirectory(Type.IMAGE), name).getAbsolutePath();
    }
}
