package com.welbetia.invite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbetia.ui.activities.InviteScreensTest;
import com.welbetia.ui.activities.SentPendingInviteActivity;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InvitesActivityTest {

    /** The invites screen lists an invitation the user sent; a tap opens it. */
    @Test
    public void listsSentInviteAndOpensIt() throws Exception {
        Alaska app = AppStart.application();
        String id = InviteScreensTest.invite("2D000001").pendingContactId;
        // ChatsFragment's invites entry
        InvitesActivity screen = AppStart.screen(InvitesActivity.class, new Intent(app, InvitesActivity.class)).get();
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.addContactsList);
        View[] row = new View[1];
        AppStart.await(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.contact_name);
                if (name != null && name.getText().toString().contains("2D000001")) {
                    // the row the adapter bound (the grid wraps it)
                    View bound = name;
                    while (!bound.hasOnClickListeners()) {
                        bound = (View) bound.getParent();
                    }
                    row[0] = bound;
                }
            }
            return row[0] != null;
        });
        assertEquals(View.VISIBLE, grid.getVisibility());
        // a device has been up for more than the rows' one-second tap debounce
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        row[0].performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        while (opened.getComponent() == null) {
            // the permission request the screen made at start
            opened = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(SentPendingInviteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("pending_contact_id"));
    }
}
