/*
 * Opens ComposeReportActivity through AppStart and checks that the toolbar done button is disabled
 * while the description is empty and enabled once it has text. Clicking the button must then lead
 * to a chooser wrapping an ACTION_SEND_MULTIPLE email that carries the description.
 */
package com.welbetia.reports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The report-a-problem compose screen, reached as ReportProblemActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeReportActivityTest {

    @Test
    public void aDescribedReportIsSentByEmail() throws Exception {
        ComposeReportActivity screen = AppStart.screen(ComposeReportActivity.class,
                new Intent(AppStart.application(), ComposeReportActivity.class)).get();
        View send = screen.findViewById(R.id.toolbar_done_button);
        EditText text = (EditText) screen.findViewById(R.id.et_report_problem_text);
        // Typing and then clearing the text checks that the button turns off again when the text
        // goes back to empty, not only at start.
        text.setText("x");
        text.setText("");
        assertFalse(send.isEnabled());
        text.setText("The app froze");
        assertTrue(send.isEnabled());
        send.performClick();
        Intent chooser = null;
        // Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time so
        // posted work runs, until the screen starts an activity.
        for (int i = 0; i < 250 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        // The description is accepted whether EXTRA_TEXT holds a CharSequence list or a single
        // value.
        assertTrue(String.valueOf(email.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)).contains("The app froze")
                || String.valueOf(email.getExtras().get(Intent.EXTRA_TEXT)).contains("The app froze"));
    }
}
