/*
 * Measures MaxWidthLinearLayout with exact width specs to check that a max width set in XML caps
 * the measured width. Widths below the cap pass through, and a layout built without attributes has
 * no cap.
 */
package com.welbetia.ui.messages;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A message bubble layout never grows past its max width, and below it measures as offered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MaxWidthLinearLayoutTest {

    /**
     * The height is fixed at exactly 100 so that only the width varies between calls.
     */
    private static int measuredWidth(MaxWidthLinearLayout layout, int offered) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(offered, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        return layout.getMeasuredWidth();
    }

    @Test
    public void widthIsCappedAtMaxWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The width is given in px, so it needs no density scaling and 200 means 200 pixels.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.maxLayoutWidth, "200px").build();
        MaxWidthLinearLayout layout = new MaxWidthLinearLayout(activity, attrs);
        // An offer of 300 is cut to 200, while 150 is below the cap and kept.
        assertEquals(200, measuredWidth(layout, 300));
        assertEquals(150, measuredWidth(layout, 150));
        // created from code there is no limit
        assertEquals(300, measuredWidth(new MaxWidthLinearLayout(activity), 300));
    }
}
