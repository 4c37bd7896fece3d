package com.welbetia.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.welbetia.ui.CachedImage;

/**
 * An avatar or picture ready to show: an image read from a file (which may be animated), with an
 * image to fall back on, or a plain bitmap.
 */
public final class AvatarContent {
    private final CachedImage primaryImage;
    /**
     * The image read from a file; null for a plain bitmap.
     */
    public final CachedImage image;
    /**
     * The path of the file the picture was read from; null when it was not read from a file.
     */
    public String key;
    private final CachedImage fallbackImage;
    /**
     * The still image to show; for a file's image, its first frame once asked for.
     */
    public BitmapDrawable drawable;

    public AvatarContent(CachedImage image) {
        this(image, null);
    }

    public AvatarContent(CachedImage image, CachedImage fallback) {
        this.primaryImage = image;
        this.fallbackImage = fallback;
        this.image = image;
    }

    public AvatarContent(Resources resources, Bitmap bitmap) {
        this.primaryImage = null;
        this.fallbackImage = null;
        this.image = null;
        this.drawable = new BitmapDrawable(resources, bitmap);
    }

    /**
     * The picture in the file at this path.
     */
    public AvatarContent(Resources resources, String path) {
        this(CachedImage.fromPath(path));
        this.key = path;
    }

    /**
     * The picture's bytes: the file's when it was read from one, else the still image as PNG;
     * empty when there is nothing to show.
     */
    public byte[] getData() {
        if (key != null) {
            try {
                return java.nio.file.Files.readAllBytes(new java.io.File(key).toPath());
            } catch (java.io.IOException e) {
                // fall back on the still image
            }
        }
        BitmapDrawable still = getDrawable();
        if (still == null || still.getBitmap() == null) {
            return new byte[0];
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        still.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public CachedImage getPrimaryImage() {
        return primaryImage;
    }

    public CachedImage getFallbackImage() {
        return fallbackImage;
    }

    /**
     * The image as a still drawable: the bitmap given, else the current frame of the image read
     * from a file (its fallback when there is none); null when there is nothing to show.
     */
    public BitmapDrawable getDrawable() {
        if (drawable == null) {
            CachedImage image = primaryImage != null ? primaryImage : fallbackImage;
            if (image != null) {
                image.prepareFrame();
                Bitmap frame = image.getCurrentFrame();
                if (frame != null) {
                    drawable = new BitmapDrawable(Resources.getSystem(), frame);
                }
            }
        }
        return drawable;
    }

    public int getWidth() {
        CachedImage image = primaryImage != null ? primaryImage : fallbackImage;
        if (image != null) {
            return image.getIntrinsicWidth();
        }
        return drawable == null ? 0 : drawable.getBitmap().getWidth();
    }

    public int getHeight() {
        CachedImage image = primaryImage != null ? primaryImage : fallbackImage;
        if (image != null) {
            return image.getIntrinsicHeight();
        }
        return drawable == null ? 0 : drawable.getBitmap().getHeight();
    }

    /**
     * The picture's bytes as they came (encoded), for a screen that saves or shares it; null for a
     * picture made otherwise.
     */
    private byte[] bytes;

    /**
     * A picture from its encoded bytes (which it keeps).
     */
    public AvatarContent(Resources resources, byte[] bytes, byte unused) {
        this(CachedImage.create(bytes));
        this.bytes = bytes;
        getDrawable();
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * The picture's area in pixels; 0 when there is nothing to show.
     */
    public int getSize() {
        return getWidth() * getHeight();
    }
}
