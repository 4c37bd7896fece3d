package com.welbetia.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.welbetia.assetssharing.AssetSharingIntentsKt;
import com.welbetia.assetssharing.AssetSharingService;
import com.welbetia.assetssharing.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes a picture the user's display picture: the picture is first cropped by the system crop
 * screen, whose bitmap CropActivity writes as a JPEG and hands to AssetSharingService, which
 * uploads it as the avatar (or, for UiUtils.cropImage, shares it with its text as an update).
 */
public final class AvatarSetter {
    private static final int AVATAR_SIZE = 480;

    private AvatarSetter() {
    }

    /**
     * Opens the crop screen on the picture at uri through CropActivity, which sets the cropped
     * picture as the avatar, so it is set even when the activity finishes at once; the activity
     * gets the crop's result code with requestCode, without the picture. scaleUp lets the crop
     * screen enlarge a small picture to the avatar size.
     */
    public static boolean startAvatarCrop(Activity activity, int requestCode, Uri uri, boolean scaleUp) throws IOException {
        return startCrop(activity, requestCode, uri, scaleUp, true);
    }

    /**
     * Opens the crop screen on the picture at uri: with setsAvatar through CropActivity, else the
     * cropped bitmap comes to the activity with requestCode in the "data" extra. False when no
     * crop screen is installed.
     */
    private static boolean startCrop(Activity activity, int requestCode, Uri uri, boolean scaleUp, boolean setsAvatar) throws IOException {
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
            activity.startActivityForResult(setsAvatar ? new Intent(activity, CropActivity.class).putExtra("crop", crop) : crop, requestCode);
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
        final File file = new File(activity.getFilesDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        if (writeJpeg(bitmap, file) == null) {
            return false;
        }
        activity.startService(AssetSharingIntentsKt.createJpegChangeAvatarIntent(activity, file.getPath()));
        return true;
    }

    /** Writes the picture to the file as a JPEG; the bytes written, or null when there is no picture or it can't be written. */
    private static byte[] writeJpeg(Bitmap bitmap, File file) {
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) {
            return null;
        }
        try {
            final FileOutputStream out = new FileOutputStream(file);
            try {
                jpeg.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        return jpeg.toByteArray();
    }

    /**
     * Makes the picture file the avatar as it is (the icon picker's chosen
     * file). False when the file can't be read as a picture.
     */
    public static boolean setAvatarFromPath(Activity activity, String path) {
        return setAvatar(activity, android.graphics.BitmapFactory.decodeFile(path));
    }

    /**
     * Writes the cropped picture and shares it with the caption as the user's update through
     * AssetSharingService (the file's path and MD5). False when there is no picture or it can't
     * be written.
     */
    static boolean sharePhoto(Activity activity, Bitmap bitmap, String caption) {
        final File file = new File(activity.getFilesDir(), "shared_" + System.currentTimeMillis() + ".jpg");
        final byte[] jpeg = writeJpeg(bitmap, file);
        if (jpeg == null) {
            return false;
        }
        try {
            final String md5 = HexUtil.toHex(MessageDigest.getInstance("MD5").digest(jpeg));
            activity.startService(new Intent(activity, AssetSharingService.class).setAction("ACTION.SHARE_PHOTO")
                    .putExtra("EXTRA.IMAGE_PATH", file.getPath()).putExtra("EXTRA.IMAGE_MD5", md5).putExtra("EXTRA.IMAGE_CAPTION", caption));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        return true;
    }

    /**
     * Runs the crop that startAvatarCrop asks for and sets its picture as the avatar; a crop that
     * carries a text (UiUtils.cropImage) shares its picture with that text instead.
     */
    public static final class CropActivity extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            if (state == null) {
                try {
                    startActivityForResult((Intent) getIntent().getParcelableExtra("crop"), 1);
                } catch (ActivityNotFoundException e) {
                    finish();
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            final Intent crop = getIntent().getParcelableExtra("crop");
            if (resultCode == RESULT_OK && data != null && crop.hasExtra(Intent.EXTRA_TEXT)) {
                sharePhoto(this, (Bitmap) data.getParcelableExtra("data"), crop.getStringExtra(Intent.EXTRA_TEXT));
            } else if (resultCode == RESULT_OK && data != null) {
                setAvatar(this, (Bitmap) data.getParcelableExtra("data"));
            }
            setResult(resultCode, new Intent());
            finish();
        }
    }

    /**
     * Crops the picture without enlarging a small one for the activity itself (a new group's
     * picture): the cropped bitmap comes back in "data"; false when it can't be read.
     */
    public static boolean setAvatar(Activity activity, int requestCode, Uri uri) {
        try {
            return startCrop(activity, requestCode, uri, false, false);
        } catch (IOException e) {
            return false;
        }
    }
}
