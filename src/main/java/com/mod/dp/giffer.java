package com.mod.dp;

import android.app.Activity;
import android.net.Uri;

import com.welbetia.assetssharing.AssetSharingIntentsKt;

import java.io.File;
import java.io.IOException;

/**
 * Makes a picture the display picture as it is, without the crop screen, so an animated GIF stays
 * animated: the file goes to the avatar upload with its own type.
 */
public final class giffer {
    private giffer() {
    }

    /**
     * @return false when the picture is not a readable file
     */
    public static boolean setAvatarFromUri(Activity activity, int requestCode, Uri uri, boolean scaleUp) throws IOException {
        if (uri == null || uri.getPath() == null) {
            throw new IOException("no picture to use");
        }
        File file = new File(uri.getPath());
        if (!file.canRead()) {
            return false;
        }
        String mimeType = isGif(file) ? "image/gif" : "image/jpeg";
        activity.startService(AssetSharingIntentsKt.createChangeAvatarIntent(activity, file.getPath(), mimeType));
        return true;
    }

    /** A GIF file starts with "GIF8". */
    private static boolean isGif(File file) throws IOException {
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        try {
            byte[] head = new byte[4];
            return in.read(head) == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
        } finally {
            in.close();
        }
    }
}
