package com.welbetia.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welbetia.assetssharing.AssetSharingIntentsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a picture the user's display picture: the picture is first cropped by the system crop
 * screen, whose result comes back to the activity as a bitmap; that bitmap is written as a JPEG
 * and handed to AssetSharingService, which uploads it as the avatar.
 */
public final class AvatarSetter {
    private static final int AVATAR_SIZE = 480;

    private AvatarSetter() {
    }

    /**
     * Opens the crop screen on the picture at uri; its result comes to the activity with
     * requestCode, the cropped bitmap in the "data" extra. False when no crop screen is
     * installed. scaleUp lets the crop screen enlarge a small picture to the avatar size.
     */
    public static boolean startAvatarCrop(Activity activity, int requestCode, Uri uri, boolean scaleUp) throws IOException {
        if (uri == null) {
            throw new IOException("no picture to crop");
        }
        final Intent crop = new Intent("com.android.camera.action.CROP")
                .setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("crop", "true")
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", AVATAR_SIZE)
                .putExtra("outputY", AVATAR_SIZE)
                .putExtra("scale", true)
                .putExtra("scaleUpIfNeeded", scaleUp)
                .putExtra("return-data", true);
        try {
            activity.startActivityForResult(crop, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Writes the cropped picture and starts its upload as the avatar. False when there is no
     * picture or it can't be written.
     */
    public static boolean setAvatar(Activity activity, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        final File file = new File(activity.getFilesDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try {
            final FileOutputStream out = new FileOutputStream(file);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return false;
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        activity.startService(AssetSharingIntentsKt.createJpegChangeAvatarIntent(activity, file.getPath()));
        return true;
    }

    /**
     * Makes the picture file the avatar as it is (contacts-invites: the icon picker's chosen
     * file). False when the file can't be read as a picture.
     */
    public static boolean setAvatarFromPath(Activity activity, String path) {
        return setAvatar(activity, android.graphics.BitmapFactory.decodeFile(path));
    }

    /** Crops the picture without enlarging a small one; false when it can't be read. */
    public static boolean setAvatar(Activity activity, int requestCode, Uri uri) {
        try {
            return startAvatarCrop(activity, requestCode, uri, false);
        } catch (IOException e) {
            return false;
        }
    }
}
