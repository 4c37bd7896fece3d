/*
 * Adds two notification listeners, each holding one item with the same timestamp. It then triggers
 * an account update and reads notification id 2 from the shadow NotificationManager. The test
 * checks that the stacked notice's text lines include both messages, so an equal time must not
 * make one item replace the other.
 */
package com.welbetia.ui.notification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class BbmNotificationManagerTest {

    /** Two listeners' pending notices of the same time both show in the stacked notice. */
    @Test
    public void noticesOfTheSameTimeFromTwoListenersBothShow() throws Exception {
        Alaska app = AppStart.application();
        // A single `now` gives both items exactly the same time.
        long now = System.currentTimeMillis();
        Alaska.getNotificationManager().addListener(listener(new NotificationModel.Item("in-1",
                Alaska.getMainModel().getContact("bbmpim://user/id/42"), "add me", 2, now, null)));
        Alaska.getNotificationManager().addListener(listener(new NotificationModel.Item("bbmpim://conversation/c1",
                Alaska.getMainModel().getContact("bbmpim://user/id/42"), "hello", 4, now, null)));
        Alaska.getNotificationManager().notifyAccountUpdate();
        // Id 2 is where the test expects the stacked notice to be posted.
        Notification stacked = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        // Flattened to one string so it can serve both the contains check and the failure message.
        String lines = Arrays.toString(stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertTrue(lines, lines.contains(": add me") && lines.contains(": hello"));
    }

    /**
     * Only getItems matters here; the other callbacks do nothing.
     */
    private static BbmNotificationManager.NotificationListener listener(final BbmNotificationManager.NotificationItem item) {
        return new BbmNotificationManager.NotificationListener() {
            @Override
            public Collection<BbmNotificationManager.NotificationItem> getItems() {
                return Collections.singletonList(item);
            }

            @Override
            public void onConversationChanged(String pin) {
            }

            @Override
            public void onRefresh() {
            }

            @Override
            public void onDeleted() {
            }
        };
    }
}
