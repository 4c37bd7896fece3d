package com.welbetia.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An image read from a file or bytes: an animated GIF plays as a {@link Movie}, any other image
 * is a still bitmap. As a drawable it draws the current frame scaled to its bounds and, while
 * running, keeps redrawing itself.
 */
public class CachedImage extends Drawable implements Animatable {

    private final Movie movie;
    private final Bitmap still;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private long startTime;
    private boolean running;

    CachedImage(Movie movie, Bitmap still) {
        this.movie = movie;
        this.still = still;
    }

    /** Null when the file can't be read as an image. */
    public static CachedImage fromPath(String path) {
        if (path == null) {
            return null;
        }
        final Movie movie = Movie.decodeFile(path);
        if (movie != null && movie.duration() > 0) {
            return new CachedImage(movie, null);
        }
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new CachedImage(null, bitmap);
    }

    /** Null when the bytes are not an image. */
    public static CachedImage create(byte[] data) {
        if (data == null) {
            return null;
        }
        final Movie movie = Movie.decodeByteArray(data, 0, data.length);
        if (movie != null && movie.duration() > 0) {
            return new CachedImage(movie, null);
        }
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new CachedImage(null, bitmap);
    }

    /** The image at the path as a drawable that plays at once; null when it can't be read. */
    public static Drawable createDrawable(String path) {
        final CachedImage image = fromPath(path);
        if (image != null) {
            image.start();
        }
        return image;
    }

    public boolean isAnimated() {
        return movie != null;
    }

    /**
     * Renders the frame for the time since the animation started (the first frame when it is
     * not running) into the frame bitmap.
     */
    public void prepareFrame() {
        if (movie == null) {
            return;
        }
        if (frame == null) {
            frame = Bitmap.createBitmap(Math.max(1, movie.width()), Math.max(1, movie.height()), Bitmap.Config.ARGB_8888);
        }
        final int duration = movie.duration();
        final long elapsed = running ? SystemClock.uptimeMillis() - startTime : 0;
        movie.setTime(duration > 0 ? (int) (elapsed % duration) : 0);
        frame.eraseColor(Color.TRANSPARENT);
        movie.draw(new Canvas(frame), 0, 0);
    }

    /** The still image, or the last frame prepared (null before the first prepareFrame). */
    public Bitmap getCurrentFrame() {
        return movie == null ? still : frame;
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : still.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : still.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        prepareFrame();
        final Bitmap bitmap = getCurrentFrame();
        if (bitmap == null) {
            return;
        }
        final Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } else {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
        if (running) {
            invalidateSelf();
        }
    }

    @Override
    public void start() {
        if (movie != null && !running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
