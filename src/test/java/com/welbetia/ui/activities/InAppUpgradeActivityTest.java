/*
 * Robolectric test of the in-app upgrade prompt, started through an explicit intent that names the
 * screen by class name and carries a label for the dialog's negative button. The positive button
 * must start a view intent for the upgrade page. The negative button must store a nonzero
 * timestamp under a preference key and finish the screen.
 */
package com.welbetia.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app upgrade prompt, started as setup starts its screens (by class name). */
@RunWith(RobolectricTestRunner.class)
public class InAppUpgradeActivityTest {

    /**
     * The phone-state permission is granted on the application's shadow before launch, so the
     * screen starts with it already held. The given label travels as the "negativeButtonText"
     * extra.
     */
    private static InAppUpgradeActivity start(String negativeText) {
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent().setClassName(Alaska.getInstance(), InAppUpgradeActivity.class.getName());
        intent.putExtra("negativeButtonText", negativeText);
        return AppStart.screen(InAppUpgradeActivity.class, intent).get();
    }

    @Test
    public void updateOpensTheUpgradePageAndLaterRecordsTheRefusal() {
        InAppUpgradeActivity activity = start("Later");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work, so the started intent is recorded
        // before the shadow is read.
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://messenger.example/upgrade/", browser.getDataString());

        // The key still reads as its default 0 after the positive click, so the later check for a
        // value above 0 shows that only the negative click wrote it.
        assertEquals(0L, Alaska.getPreferences().getLong("inapp_upgrade_notification_last_show_timestamp", 0L));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Alaska.getPreferences().getLong("inapp_upgrade_notification_last_show_timestamp", 0L) > 0L);
        assertTrue(activity.isFinishing());
    }
}
