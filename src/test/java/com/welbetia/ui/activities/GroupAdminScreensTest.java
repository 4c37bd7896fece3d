/*
 * Drives the group admin and member screens under Robolectric. Each test creates a group with
 * newGroup and has other users join through memberJoins. It then opens a screen with
 * AppStart.screen and a group intent, acts on the screen's list, and checks the group state read
 * back from the ContactStore returned by Alaska.getBbidModel. Membership changes are handled
 * asynchronously, so the helpers hand await conditions such as member or isAdmin before anything
 * is asserted. awaitRows waits for the adapter count and then has the shadow ListView build its
 * child views, which removeAdmin and the row checks rely on.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static com.welbetia.ui.activities.GroupScreensTest.clickDone;
import static com.welbetia.ui.activities.GroupScreensTest.groupIntent;
import static com.welbetia.ui.activities.GroupScreensTest.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.util.TriState;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import id.delta.activities.DeltaSettingsFromMainTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The screens that manage a group's admins and members.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminScreensTest {

    /**
     * Another user is in the group, as the core tells once they accepted an invitation: the
     * stand-in is given the member and the user as it then holds them.
     */
    static void memberJoins(final String groupUri, final String userUri, String name, boolean admin) throws Exception {
        // Sends two requests in order: the first carries the user's uri and display name under
        // groupContact, and the second links that user to the group under groupMember with the
        // isAdmin flag.
        ContactStore store = Alaska.getBbidModel();
        store.send(ContactStore.GroupRequestBuilder.create(Collections.singletonList(
                new JSONObject().put("uri", userUri).put("displayName", name)), "groupContact"));
        store.send(ContactStore.GroupRequestBuilder.create(Collections.singletonList(
                new JSONObject().put("groupUri", groupUri).put("userUri", userUri).put("isAdmin", admin)), "groupMember"));
        // The requests complete asynchronously, so this returns only once member finds the user
        // with exists equal to YES.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return member(groupUri, userUri).exists == TriState.YES;
            }
        });
    }

    /**
     * Scans the group's members for the user. When the user is absent it returns a fresh
     * GroupMemberInfo instead of null, so callers can read exists or isAdmin without a null check.
     */
    static GroupMemberInfo member(String groupUri, String userUri) throws Exception {
        for (GroupMemberInfo member : Alaska.getBbidModel().getGroupMembers(groupUri).get()) {
            if (member.userUri.equals(userUri)) {
                return member;
            }
        }
        return new GroupMemberInfo();
    }

    /**
     * Wrapped as a Callable so that await can re-evaluate it until the member's admin flag equals
     * the expected value.
     */
    static Callable<Boolean> isAdmin(final String groupUri, final String userUri, final boolean admin) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return member(groupUri, userUri).isAdmin == admin;
            }
        };
    }

    static void awaitRows(final ListView list, final int rows) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
        // populateItems runs only after the count matches, so the child views it builds reflect
        // the final data; removeAdmin's getChildAt depends on them.
        shadowOf(list).populateItems();
    }

    @Test
    public void groupAdminEditListsTheAdminsAndOpensAdminAdd() throws Exception {
        String groupUri = newGroup("Hikers");
        memberJoins(groupUri, "bbmpim://user/alice", "Alice", true);
        memberJoins(groupUri, "bbmpim://user/bob", "Bob", false);
        GroupAdminEditActivity screen = AppStart.screen(GroupAdminEditActivity.class, groupIntent(GroupAdminEditActivity.class, groupUri)).get();
        // The test expects exactly one row here, although two users joined the group and only
        // Alice joined as an admin.
        awaitRows((ListView) screen.findViewById(R.id.group_admin_list), 1);
        // Choosing the add item must start GroupAdminAddActivity carrying the same group uri.
        shadowOf(screen).clickMenuItem(R.id.group_admin_add);
        Activity add = AppStart.next(screen);
        assertTrue(add instanceof GroupAdminAddActivity);
        assertEquals(groupUri, ((GroupAdminAddActivity) add).groupUri);
    }

    /** Long-presses the admin's row of the admins screen and taps Remove Admin in the menu that opens. */
    static void removeAdmin(Activity screen, ListView list, String userUri) {
        // Scans positions until a row's userUri matches, with no bound on the loop; the user must
        // already be listed, or getItemAtPosition runs past the end.
        int at = 0;
        while (!userUri.equals(((GroupMemberInfo) list.getItemAtPosition(at)).userUri)) {
            at++;
        }
        // Calls the long-click listener directly, passing the row's child view, which exists only
        // because awaitRows populated the items. Idling the main looper then lets the menu open
        // before tapAction picks Remove Admin.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at), at, list.getItemIdAtPosition(at));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AppStart.tapAction(screen, R.id.group_admin_remove);
    }

    /** From the main screen: Remove Admin on the user's own row only says that the user can't remove themselves; on another admin's row it removes them. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void removeAdminRemovesAnotherAdminButNotTheUser() throws Exception {
        // The main screen is started before localUri is read; the test treats that value as the
        // user's own uri.
        AppStart.mainScreen();
        String groupUri = newGroup("Hikers");
        memberJoins(groupUri, "bbmpim://user/bob", "Bob", true);
        String me = Alaska.getMainModel().localUri();
        GroupAdminEditActivity screen = AppStart.screen(GroupAdminEditActivity.class, groupIntent(GroupAdminEditActivity.class, groupUri)).get();
        ListView list = (ListView) screen.findViewById(R.id.group_admin_list);
        // Two rows are expected: the user and Bob, who joined as an admin.
        awaitRows(list, 2);
        removeAdmin(screen, list, me);
        // Removing one's own row only shows this toast; the final assertion confirms the user is
        // still an admin.
        assertEquals(screen.getString(R.string.group_edit_admin_cannot_remove_self), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        removeAdmin(screen, list, "bbmpim://user/bob");
        // Bob's change arrives asynchronously, so the test waits for his admin flag to turn false.
        await(isAdmin(groupUri, "bbmpim://user/bob", false));
        assertTrue(member(groupUri, me).isAdmin);
    }

    /** Two members picked: their names, drawn again, read clearly on a picked row's tint; Done makes both admins. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void groupAdminAddMakesTheChosenMembersAdmins() throws Exception {
        String groupUri = newGroup("Hikers");
        memberJoins(groupUri, "bbmpim://user/alice", "Alice", true);
        memberJoins(groupUri, "bbmpim://user/bob", "Bob", false);
        memberJoins(groupUri, "bbmpim://user/cy", "Cy", false);
        GroupAdminAddActivity screen = AppStart.screen(GroupAdminAddActivity.class, groupIntent(GroupAdminAddActivity.class, groupUri)).get();
        ListView list = (ListView) screen.findViewById(R.id.group_user_list);
        // Alice already joined as an admin, and the test expects only two candidate rows, for Bob
        // and Cy.
        awaitRows(list, 2);
        // With nothing picked, Done is disabled.
        assertFalse(screen.findViewById(R.id.toolbar_done_button).isEnabled());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // Layout runs first so the rows have a size and can be drawn for the colour check.
        ConversationActivityTest.laidOut(screen);
        for (String name : new String[] {"Bob", "Cy"}) {
            View row = MainScreenTest.rowWithText(list, name);
            int color = ((TextView) row.findViewById(R.id.member_username)).getCurrentTextColor();
            // Compares each name's text colour with the colour drawn behind its picked row and
            // requires a contrast of at least 4.5, the WCAG minimum for normal text. The hex
            // colour goes into the failure message.
            assertTrue(name + " " + Integer.toHexString(color), DeltaSettingsFromMainTest.contrast(color, MainScreenTest.drawn(row)) >= 4.5);
        }
        clickDone(screen);
        assertTrue(screen.isFinishing());
        await(isAdmin(groupUri, "bbmpim://user/bob", true));
        await(isAdmin(groupUri, "bbmpim://user/cy", true));
    }

    @Test
    public void groupSelectNewAdminPromotesAndLeaves() throws Exception {
        final String groupUri = newGroup("Hikers");
        memberJoins(groupUri, "bbmpim://user/bob", "Bob", false);
        GroupSelectNewAdminActivity screen = AppStart.screen(GroupSelectNewAdminActivity.class,
                groupIntent(GroupSelectNewAdminActivity.class, groupUri)).get();
        ListView list = (ListView) screen.findViewById(R.id.activity_group_select_new_admin_list);
        // Bob is the only other member, so a single row is expected.
        awaitRows(list, 1);
        shadowOf(list).performItemClick(0);
        clickDone(screen);
        assertTrue(screen.isFinishing());
        await(isAdmin(groupUri, "bbmpim://user/bob", true));
        // A group status of NO is taken as the sign that the user has left the group after handing
        // admin to Bob.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Alaska.getBbidModel().getGroupStatus(groupUri) == TriState.NO;
            }
        });
    }

    @Test
    public void groupParticipantDetailsListsTheMembersByNameAndOpensAMembersActions() throws Exception {
        String groupUri = newGroup("Hikers");
        memberJoins(groupUri, "bbmpim://user/bob", "Bob", false);
        memberJoins(groupUri, "bbmpim://user/alice", "Alice", true);
        GroupParticipantDetailsActivity screen = AppStart.screen(GroupParticipantDetailsActivity.class,
                groupIntent(GroupParticipantDetailsActivity.class, groupUri)).get();
        final ListView list = (ListView) screen.findViewById(R.id.group_members_list);
        final java.util.List<String> names = new java.util.ArrayList<String>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // names is rebuilt on every poll, and adapter items that are not GroupMember are
                // skipped, so only member names are counted.
                names.clear();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof com.welbetia.ui.groupmembers.GroupMember) {
                        names.add(((com.welbetia.ui.groupmembers.GroupMember) item).displayName);
                    }
                }
                return names.size() == 2;
            }
        });
        // Alice comes before Bob although Bob joined first, so the list order does not follow join
        // order.
        assertEquals(java.util.Arrays.asList("Alice", "Bob"), names);
        shadowOf(list).populateItems();
        int last = list.getAdapter().getCount() - 1;
        // Clicks the last adapter position and then expects a dialog to be showing.
        list.performItemClick(list.getChildAt(last), last, list.getAdapter().getItemId(last));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
