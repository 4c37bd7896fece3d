/*
 * Checks an image view that shows the drawable of whatever AvatarContent an observable value
 * holds. It follows changes to the value only while attached to a window, and cleanup() clears
 * both the drawable and the observable. Each step idles the main looper before reading the
 * drawable, so any update posted there has run.
 */
package com.welbetia.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.welbetia.model.AvatarContent;
import com.welbetia.util.ObservableValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObservingImageViewTest {

    /**
     * Each call wraps a new 4x4 bitmap, so every AvatarContent here is a distinct object and
     * assertSame can tell them apart.
     */
    private static AvatarContent content(Activity activity) {
        return new AvatarContent(activity.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void followsTheObservableImageWhileAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The view is added to a root that is the activity's content, so it is attached to a
        // window before the observable is set.
        ObservingImageView view = new ObservingImageView(activity);
        root.addView(view);

        AvatarContent first = content(activity);
        ObservableValue<AvatarContent> image = new ObservableValue<>(first);
        // The first content is shown as soon as the looper idles after the observable is set.
        view.setObservableImage(image);
        ShadowLooper.idleMainLooper();
        assertSame(first.getDrawable(), view.getDrawable());

        AvatarContent second = content(activity);
        image.set(second);
        ShadowLooper.idleMainLooper();
        assertSame(second.getDrawable(), view.getDrawable());

        // Once detached, a new value is ignored: the view keeps the second drawable.
        root.removeView(view);
        image.set(content(activity));
        ShadowLooper.idleMainLooper();
        assertSame(second.getDrawable(), view.getDrawable());

        // cleanup() leaves both the drawable and the observable null.
        view.cleanup();
        assertNull(view.getDrawable());
        assertNull(view.getObservableImage());
    }
}
