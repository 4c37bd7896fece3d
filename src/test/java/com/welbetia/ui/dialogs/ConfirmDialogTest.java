/*
 * Tests ConfirmDialog's two modes, chosen by the constructor flag. With false it shows both
 * confirm and cancel, and only confirm calls the listener. With true, cancel is gone and the
 * confirm button reads "OK" and closes the dialog.
 */
package com.welbetia.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfirmDialogTest {

    @Test
    public void confirmCallsTheListenerAndCancelCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener count calls.
        final int[] confirmed = new int[1];
        final ConfirmDialog dialog = new ConfirmDialog(activity, false);
        dialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                confirmed[0]++;
                // The listener closes the dialog itself, so the check after confirm holds whether
                // or not the dialog closes on its own.
                dialog.dismiss();
            }
        };
        dialog.show();
        Button cancel = (Button) dialog.findViewById(R.id.confirm_dialog_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        dialog.findViewById(R.id.confirm_dialog_confirm).performClick();
        assertEquals(1, confirmed[0]);
        assertFalse(dialog.isShowing());

        // The same instance is shown again, and the cancel button found before is reused.
        dialog.show();
        cancel.performClick();
        // Cancel closes the dialog without calling the listener, so the count stays 1.
        assertEquals(1, confirmed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anInformationDialogOnlyHasOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmDialog dialog = new ConfirmDialog(activity, true);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_dialog_cancel).getVisibility());
        TextView ok = (TextView) dialog.findViewById(R.id.confirm_dialog_confirm);
        assertEquals(activity.getString(R.string.ok), ok.getText().toString());
        // No listener is set here, yet OK still closes the dialog.
        ok.performClick();
        assertFalse(dialog.isShowing());
    }
}
