/*
 * Checks SettingCompoundButton.setup, which finds the row by id in an activity, sets its checked
 * state and attaches a listener; a tap on the row then flips the state and reports it.
 */
package com.welbetia.ui.views;

import android.app.Activity;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingCompoundButtonTest {

    @Test
    public void setupShowsTheStateSilentlyAndARowTapFlipsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(com.zennonix.app.R.style.AppTheme);
        // The row is the whole content view, so a lookup on the activity by id 42 reaches it.
        SettingCompoundButton row = new SettingCompoundButton(activity);
        row.setId(42);
        activity.setContentView(row);
        final List<Boolean> changes = new ArrayList<>();

        // setup returns the very view with id 42 and checks it, and the listener hears nothing of
        // that start state.
        SettingCompoundButton found = SettingCompoundButton.setup(activity, 42, true, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changes.add(isChecked);
            }
        });
        assertSame(row, found);
        assertTrue(row.isChecked());
        assertEquals(0, changes.size());

        // A tap from checked gives one change, reporting false.
        row.performClick();
        assertEquals(1, changes.size());
        assertEquals(Boolean.FALSE, changes.get(0));
    }
}
