/*
 * Checks a text watcher that caps an EditText at a given length. It trims whatever an edit adds
 * beyond the limit at the point where it was added, and shows a toast saying whether text was cut
 * or the field was already full. Once detached, the watcher no longer limits the field.
 */
package com.welbetia.ui;

import android.app.Activity;
import android.widget.EditText;

import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MaxLengthWatcherTest {

    @Test
    public void textBeyondTheLimitIsCutWhereItWasInserted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        edit.setText("0123456789");
        // The field already holds 10 characters, the limit, before the watcher is attached.
        MaxLengthWatcher watcher = MaxLengthWatcher.attachTo(edit, 10);

        // Inserting "abc" at index 4 into a full field removes all three inserted characters from
        // their own place, leaving the text as it was, and shows the truncated message.
        edit.getText().insert(4, "abc");
        assertEquals("0123456789", edit.getText().toString());
        assertEquals(activity.getString(R.string.message_truncated), ShadowToast.getTextOfLatestToast());

        // Deleting two characters leaves "23456789" (8 chars), so of the three appended only "xy"
        // fits and "z" is cut.
        edit.getText().delete(0, 2);
        edit.getText().append("xyz");
        assertEquals("23456789xy", edit.getText().toString());

        // Appending to a field that is already at 10 characters keeps nothing and shows the
        // full-field message, formatted with the limit 10.
        edit.getText().append("!");
        assertEquals("23456789xy", edit.getText().toString());
        assertEquals(activity.getString(R.string.this_field_is_full, 10), ShadowToast.getTextOfLatestToast());

        // After detach the appended "!" stays, giving 11 characters.
        watcher.detach();
        edit.getText().append("!");
        assertEquals(11, edit.getText().length());
    }
}
