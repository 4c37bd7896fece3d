package com.welbetia.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welbetia.async.Result;
import com.welbetia.model.AvatarContent;
import com.welbetia.ui.CachedImage;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * An avatar picked from the sizes a server offers of it (a commenter's, a subscriber's, the
 * people of a channel notification), one object each ({"url", "width", "height"}): the smallest
 * that is at least as wide as the view, else the widest. It loads into an observable avatar.
 */
public final class AvatarImageFactory {
    private static final String TAG = "AvatarImageFactory";

    /** The address of the picked size; "" when there is none. */
    public final String url;
    public final int width;

    private AvatarImageFactory(String url, int width) {
        this.url = url;
        this.width = width;
    }

    /**
     * Picks the size of the avatar to show in a view sizePx wide.
     */
    public static AvatarImageFactory create(List<JSONObject> images, int sizePx) {
        JSONObject best = null;
        for (JSONObject image : images) {
            int width = image.optInt("width", 0);
            if (best == null) {
                best = image;
                continue;
            }
            int bestWidth = best.optInt("width", 0);
            boolean fits = width >= sizePx;
            boolean bestFits = bestWidth >= sizePx;
            if (fits && (!bestFits || width < bestWidth) || !fits && !bestFits && width > bestWidth) {
                best = image;
            }
        }
        return best == null ? new AvatarImageFactory("", 0) : new AvatarImageFactory(best.optString("url", ""), best.optInt("width", 0));
    }

    /** Whether both picked the same picture. */
    public boolean isSameAs(AvatarImageFactory other) {
        return other != null && url.equals(other.url);
    }

    /**
     * Loads the picked picture: the result holds no avatar until the picture has come (or when it
     * cannot be had).
     */
    public Result<AvatarContent> load(Context context) {
        final ObservableValue<AvatarContent> avatar = new ObservableValue<AvatarContent>(null);
        if (url.isEmpty()) {
            return avatar;
        }
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CachedImage image = CachedImage.create(fetch(url));
                if (image != null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            avatar.set(new AvatarContent(image));
                        }
                    });
                }
            }
        }, TAG).start();
        return avatar;
    }

    private static byte[] fetch(String address) {
        InputStream in = null;
        try {
            in = new URL(address).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "Could not load " + address, e);
            return new byte[0];
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }
}
