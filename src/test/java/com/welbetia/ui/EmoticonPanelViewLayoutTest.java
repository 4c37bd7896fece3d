/*
 * Checks how the emoticon panel layout reports the soft keyboard from its own size changes. Each
 * resize measures and lays the view out at a new height, and a listener records every
 * keyboard-height and keyboard-hidden call in order. The first height serves as the full height,
 * and later heights are compared with it after the set deduction is subtracted.
 */
package com.welbetia.ui;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EmoticonPanelViewLayoutTest {

    @Test
    public void theKeyboardHeightIsHowMuchTheLayoutShrankLessTheDeduction() {
        EmoticonPanelViewLayout layout = new EmoticonPanelViewLayout(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<>();
        // Each callback appends a readable entry to events, so the order and values of the calls
        // can be checked against one list.
        layout.setEmoticonInputPanel(new EmoticonPanelViewLayout.PanelListener() {
            @Override
            public void onKeyboardHeightChanged(int height) {
                events.add("keyboard " + height);
            }

            @Override
            public void onKeyboardHidden() {
                events.add("hidden");
            }
        });
        // With a deduction of 100, a shrink has to exceed 100 px before a height is reported.
        layout.setViewHeightDeduction(100);

        // Trace: 1000 is the full height; 950 is 50 smaller, and 50 less 100 is below zero, so
        // nothing is recorded; 500 is 500 smaller, and 500 less 100 reports "keyboard 400";
        // returning to 1000 reports "hidden".
        resize(layout, 1000);
        resize(layout, 950);
        resize(layout, 500);
        resize(layout, 1000);
        assertEquals(Arrays.asList("keyboard 400", "hidden"), events);
    }

    /**
     * Measures with exact specs of width 600 and the given height, then lays the view out at that
     * size, as a parent would after the window resized.
     */
    private static void resize(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, height);
    }
}
