/*
 * Robolectric tests of a size-bounded thumbnail cache: a put past the limit evicts the earliest
 * entry and keeps its bitmap in a reuse pool, and close empties both the entries and that pool.
 */
package com.welbetia.util.image;

import android.app.Application;
import android.graphics.Bitmap;

import com.welbetia.model.AvatarContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThumbnailCacheTest {

    /**
     * Builds a square ARGB_8888 bitmap of the given side, wrapped with the test application's
     * resources.
     */
    private static AvatarContent thumbnail(int side) {
        return new AvatarContent(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void oldestThumbnailMakesRoomAndItsBitmapCanBeReused() {
        // 64 x 64 x 4 bytes = 16 KB each; the cache holds 40 KB.
        ThumbnailCache cache = new ThumbnailCache(40);
        AvatarContent first = thumbnail(64);
        cache.put("a", first);
        cache.put("b", thumbnail(64));
        // The third put brings the total to 48 KB, past 40, so "a", put first, is evicted.
        cache.put("c", thumbnail(64));

        assertNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        assertEquals(1, cache.reusableBitmaps.size());
        // The pool entry's get() hands back the very bitmap object that "a" held.
        assertSame(first.getDrawable().getBitmap(), cache.reusableBitmaps.iterator().next().get());
    }

    @Test
    public void closeForgetsEverything() {
        ThumbnailCache cache = new ThumbnailCache(40);
        cache.put("a", thumbnail(64));
        // close takes a Context; afterwards neither the entry nor any reusable bitmap is left.
        cache.close(RuntimeEnvironment.getApplication());
        assertNull(cache.get("a"));
        assertEquals(0, cache.reusableBitmaps.size());
    }
}
