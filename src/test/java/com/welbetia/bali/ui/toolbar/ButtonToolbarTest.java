/*
 * Hosts a ButtonToolbar in a plain Robolectric activity. It checks that each DisplayOption shows
 * or hides the cancel and done buttons, and that the title, the positive label, the enabled state
 * and the click listeners reach the matching child views.
 */
package com.welbetia.bali.ui.toolbar;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

// The toolbar needs no part of the app: a plain Application and activity host it.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ButtonToolbarTest {
    /**
     * Rebuilt by setUp before each test, so every test starts from a fresh toolbar on the default
     * display option.
     */
    private ButtonToolbar toolbar;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the toolbar is created, so the toolbar is built from a context
        // that carries the app theme.
        activity.setTheme(R.style.AppTheme);
        toolbar = new ButtonToolbar(activity);
        activity.setContentView(toolbar);
    }

    /**
     * Looks up a child by id under the toolbar; it throws a NullPointerException if the id is not
     * in the toolbar's layout.
     */
    private int visibility(int id) {
        return toolbar.findViewById(id).getVisibility();
    }

    @Test
    public void displayOptionsChooseTheButtons() {
        // A new toolbar starts on DISPLAY_OPTION_DEFAULT, and that option shows both cancel and
        // done.
        assertEquals(ButtonToolbar.DisplayOption.DISPLAY_OPTION_DEFAULT, toolbar.getDisplayOption());
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_cancel_button));
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_done_button));

        // Each option switches both buttons: BACK_ONLY hides both, BACK_DONE keeps only done, and
        // CANCEL_DONE shows cancel again.
        toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY);
        assertEquals(View.GONE, visibility(R.id.toolbar_cancel_button));
        assertEquals(View.GONE, visibility(R.id.toolbar_done_button));

        toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_DONE);
        assertEquals(View.GONE, visibility(R.id.toolbar_cancel_button));
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_done_button));

        toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_CANCEL_DONE);
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_cancel_button));
    }

    @Test
    public void buttonsCarryTheirLabelsAndListeners() {
        // The counters sit in an array so the anonymous listeners can increment them; index 0
        // counts cancel clicks and index 1 counts done clicks.
        final int[] clicks = new int[2];
        View.OnClickListener negative = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        };
        toolbar.setNegativeButtonOnClickListener(negative);
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[1]++;
            }
        });
        toolbar.setTitle("Report");
        toolbar.setPositiveButtonLabel("Send");
        toolbar.setPositiveButtonEnabled(false);

        TextView done = (TextView) toolbar.findViewById(R.id.toolbar_done_button);
        assertEquals("Send", done.getText().toString());
        assertEquals("Report", ((TextView) toolbar.findViewById(R.id.toolbar_title)).getText().toString());
        // The done button stays disabled because of the earlier setPositiveButtonEnabled(false)
        // call.
        assertFalse(done.isEnabled());
        // Only the cancel button is clicked, so the negative counter reaches 1 and the positive
        // counter is not touched.
        toolbar.findViewById(R.id.toolbar_cancel_button).performClick();
        assertEquals(1, clicks[0]);
        // The getter must hand back the same listener object that was set.
        assertSame(negative, toolbar.getNegativeButtonOnClickListener());
    }
}
