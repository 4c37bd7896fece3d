package com.welbetia.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.welbetia.ui.CachedImage;

/**
 * An avatar or picture as the views show it: a still bitmap, or an image read from a file that
 * may be an animated GIF (the primary image). The drawable is the still, or the first frame of
 * the primary image.
 */
public class AvatarContent {

    private final CachedImage primaryImage;
    private final CachedImage fallbackImage;
    private final BitmapDrawable drawable;

    public AvatarContent(CachedImage image) {
        this.primaryImage = image;
        this.fallbackImage = null;
        this.drawable = firstFrame(null, image);
    }

    public AvatarContent(Resources resources, Bitmap bitmap) {
        this.primaryImage = null;
        this.fallbackImage = null;
        this.drawable = bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }

    public AvatarContent(Resources resources, String path) {
        this.primaryImage = CachedImage.fromPath(path);
        this.fallbackImage = null;
        this.drawable = firstFrame(resources, primaryImage);
    }

    private static BitmapDrawable firstFrame(Resources resources, CachedImage image) {
        if (image == null) {
            return null;
        }
        image.prepareFrame();
        final Bitmap frame = image.getCurrentFrame();
        if (frame == null) {
            return null;
        }
        return resources == null ? new BitmapDrawable(frame) : new BitmapDrawable(resources, frame);
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    /** The image read from a file or bytes, or null for a plain bitmap. */
    public CachedImage getPrimaryImage() {
        return primaryImage;
    }

    public CachedImage getFallbackImage() {
        return fallbackImage;
    }

    public int getWidth() {
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    public int getHeight() {
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }
}
