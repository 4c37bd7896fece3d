package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;

import org.json.JSONObject;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs of the contacts-invites part: the invite screens, started from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class InviteScreensTest {

    /** Runs the main looper until the core stand-in's answers have arrived and the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met");
    }

    static List<String> pendingPins() {
        List<String> pins = new ArrayList<String>();
        for (GroupMember2 pending : Alaska.getMainModel().getPendingContacts().get()) {
            pins.add(pending.json.optString("pin"));
        }
        return pins;
    }

    @Test
    public void inviteSendsEachPinAndRefusesAnEmptyOne() throws Exception {
        Alaska app = AppStart.application();
        // a category to file the new contacts under, made as AddCategoryDialog makes one
        Alaska.getMainModel().send(DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new JSONObject().put("name", "Friends").put("canDelete", true).put("id", 7)), "category"));
        await(() -> !Alaska.getMainModel().query(DataStore.Query.CATEGORIES).isEmpty());
        // InviteHelper.inviteByPin
        InviteActivity screen = AppStart.screen(InviteActivity.class, new Intent(app, InviteActivity.class)).get();
        EditText pin = (EditText) screen.findViewById(R.id.invite_pin);
        pin.setText("");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0, InviteActivity.invites.size());
        for (String entry : new String[] {"2a3b4c5d", "2A3B4C5E"}) {
            pin.setText(entry);
            pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertEquals(2, InviteActivity.invites.size());
        android.view.View send = screen.findViewById(R.id.toolbar_done_button);
        assertTrue(send.isEnabled());
        send.performClick();

        await(() -> pendingPins().containsAll(java.util.Arrays.asList("2A3B4C5D", "2A3B4C5E")));
        assertTrue(screen.isFinishing());
    }
}
