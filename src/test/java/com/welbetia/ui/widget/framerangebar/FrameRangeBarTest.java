/*
 * Checks FrameRangeBar's value rules: setMaxLength refuses zero with IllegalArgumentException and
 * moves the end thumb to the new length, and thumb values set on a measured, laid-out bar read
 * back unchanged and reach the FrameRangeListener.
 */
package com.welbetia.ui.widget.framerangebar;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameRangeBarTest {

    @Test
    public void maxLengthMustBePositiveAndResetsTheEnd() {
        FrameRangeBar bar = new FrameRangeBar(RuntimeEnvironment.getApplication());
        try {
            bar.setMaxLength(0);
            fail("a zero length is refused");
        } catch (IllegalArgumentException expected) {
        }
        // The end is set to 40 first so the assert shows setMaxLength(250) replaced it with 250.
        bar.setEndThumbValue(40);
        bar.setMaxLength(250);
        assertEquals(250, bar.getEndValue());
    }

    @Test
    public void thumbValuesReachTheListenerAndSurviveLayout() {
        FrameRangeBar bar = new FrameRangeBar(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<>();
        bar.setListener(new FrameRangeListener() {
            @Override
            public void onStartChanged(int value) {
                events.add("start " + value);
            }

            @Override
            public void onEndChanged(int value) {
                events.add("end " + value);
            }
        });
        // Measured exactly at 500 by 80 and laid out at that size, so the values are set on a bar
        // that has a real width.
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 500, 80);
        bar.setStartThumbValue(25);
        bar.setEndThumbValue(75);
        assertEquals(25, bar.getStartValue());
        assertEquals(75, bar.getEndValue());
        // Only the last event is checked: the end change to 75 arrives after the start change.
        assertEquals("end 75", events.get(events.size() - 1));
    }
}
