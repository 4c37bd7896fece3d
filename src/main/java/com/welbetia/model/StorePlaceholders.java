package com.welbetia.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import android.support.v4.content.ContextCompat;

import com.zennonix.app.R;
import com.welbetia.ui.CachedImage;

import java.io.ByteArrayOutputStream;

/**
 * The pictures shown while an avatar or a channel's picture is missing or still loading
 * (DataStore.defaults, .placeholders and .avatarStore). Each is a BitmapDrawable (screens take
 * its bitmap), drawn once from its drawable resource at the avatar size and kept.
 */
public final class StorePlaceholders {

    private static final int FALLBACK_SIZE_PX = 96;

    private static volatile Context appContext;

    /**
     * Gives the placeholders the application's context (Alaska calls it once at start); until
     * then the placeholders stay null.
     */
    public static void init(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    private static Context context() {
        return appContext;
    }

    private BitmapDrawable defaultAvatar;
    private BitmapDrawable channelDrawable;
    private CachedImage defaultImage;

    /**
     * The avatar of a contact with none (default_avatar); null before the app has a context.
     */
    public synchronized Drawable getDefaultAvatar() {
        if (defaultAvatar == null) {
            defaultAvatar = render(R.drawable.default_avatar);
        }
        return defaultAvatar;
    }

    /**
     * The picture of a channel with none (default_channel); null before the app has a context.
     */
    public synchronized Drawable getChannelDrawable() {
        if (channelDrawable == null) {
            channelDrawable = render(R.drawable.default_channel);
        }
        return channelDrawable;
    }

    /**
     * The default avatar as an image an AvatarContent holds; null before the app has a context.
     */
    public synchronized CachedImage getDefault() {
        if (defaultImage == null) {
            final Drawable avatar = getDefaultAvatar();
            if (avatar instanceof BitmapDrawable) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((BitmapDrawable) avatar).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                defaultImage = CachedImage.create(out.toByteArray());
            }
        }
        return defaultImage;
    }

    private static BitmapDrawable render(int drawableId) {
        final Context context = context();
        if (context == null) {
            return null;
        }
        final Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }
        int size = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        if (size <= 0) {
            size = FALLBACK_SIZE_PX;
        }
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
