/*
 * Checks under Robolectric that taps on the first-launch overlay move its ViewFlipper from index 0
 * to index 1, and that a second tap finishes the activity instead of flipping again.
 */
package com.welbetia.ui.activities;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The overlay needs no part of the app's start: a plain Application hosts it until Alaska compiles.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirstLaunchOverlayActivityTest {

    /**
     * Sends a down and then an up event at the same point (10, 10) and the same uptime, with no
     * movement between them. Both go straight to the activity's onTouchEvent rather than through
     * view dispatch.
     */
    private static void tap(FirstLaunchOverlayActivity activity) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0));
    }

    @Test
    public void aTapAdvancesThePageAndATapOnTheLastPageCloses() {
        FirstLaunchOverlayActivity activity = Robolectric.buildActivity(FirstLaunchOverlayActivity.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.view_flipper);
        assertEquals(0, flipper.getDisplayedChild());

        tap(activity);
        assertEquals(1, flipper.getDisplayedChild());
        assertFalse(activity.isFinishing());

        // After the second tap the activity is finishing and the flipper still shows index 1, so
        // that tap closes the overlay instead of advancing it.
        tap(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1, flipper.getDisplayedChild());
    }
}
