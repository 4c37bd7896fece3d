package com.welbetia.util.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Blurs a picture (the thumbnail shown while the full picture isn't there): it is shrunk to an
 * eighth and stretched back, which smooths it out.
 */
public class PictureLoader extends BitmapTransformation {

    private static final int FACTOR = 8;

    public PictureLoader(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(toTransform, Math.max(1, width / FACTOR), Math.max(1, height / FACTOR), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true);
        if (small != blurred && small != toTransform) {
            small.recycle();
        }
        return blurred;
    }

    @Override
    public String getId() {
        return "com.welbetia.util.image.PictureLoader.blur" + FACTOR;
    }
}
