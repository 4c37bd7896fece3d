/*
 * Robolectric tests that drive a group's list screens end to end. Each test makes a group with
 * GroupScreensTest.newGroup, adds lists and items through the screens themselves with newList and
 * newItem, then starts the screen under test. That screen's intent carries "groupUri" and, for
 * list screens, "listUri". Results are read from the screen's views or from the store through
 * Alaska.getBbidModel(); stores and adapters fill in after the triggering call returns, so each
 * such check polls a Callable through AppStart.await until it holds. The spinner system property
 * is set before each test and cleared after it, so it applies only while these tests run.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static com.welbetia.ui.activities.GroupScreensTest.clickDone;
import static com.welbetia.ui.activities.GroupScreensTest.groupIntent;
import static com.welbetia.ui.activities.GroupScreensTest.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.calendar.CommentData;
import com.welbetia.calendar.ListItem;
import com.welbetia.util.TimeFormatter;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The screens of a group's lists: the lists, a list's items, a new and an edited item, the
 * list's comments.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListScreensTest {

    /**
     * A spinner tells its listener of a selection on its next layout, as Android does, not inside
     * setSelection (Robolectric's default).
     */
    @Before
    public void platformSpinners() {
        // Each test sets the property again, so clearing it after one test does not leave the next
        // test without it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void robolectricSpinners() {
        // Removing the property returns test classes run later in the same JVM to Robolectric's
        // default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Makes a list in the group through NewListActivity; returns its uri. */
    static String newList(final String groupUri, String title) throws Exception {
        // AppStart.screen returns a controller whose get() is the running NewListActivity;
        // groupIntent puts the group uri under "groupUri".
        NewListActivity screen = AppStart.screen(NewListActivity.class, groupIntent(NewListActivity.class, groupUri)).get();
        EditText field = (EditText) screen.findViewById(R.id.list_title);
        field.setText(title);
        // The keyboard's Done action saves the list here, the same path
        // newListDoneAddsTheListToTheGroup checks; the toolbar button is not used.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A one-element array lets the anonymous Callable hand its last read back out, because a
        // captured local cannot be reassigned.
        final List<ListItem>[] lists = new List[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                lists[0] = Alaska.getBbidModel().getLists(groupUri).get();
                // The wait is for exactly one list, so the group must hold none beforehand; with a
                // list already there the size is never 1 and the condition never holds.
                return lists[0].size() == 1;
            }
        });
        // With the size checked to be 1, index 0 is the list just made, and its uri is what the
        // list screens take as "listUri".
        return lists[0].get(0).uri;
    }

    static Intent listIntent(Class<? extends Activity> type, String groupUri, String listUri) {
        // Adds "listUri" on top of the "groupUri" extra, so a list screen gets both uris.
        return groupIntent(type, groupUri).putExtra("listUri", listUri);
    }

    /** Adds an item to the list through NewListItemActivity; returns the stored item. */
    static ListItem newItem(String groupUri, final String listUri, String title) throws Exception {
        NewListItemActivity screen = AppStart.screen(NewListItemActivity.class,
                listIntent(NewListItemActivity.class, groupUri, listUri)).get();
        ((EditText) screen.findViewById(R.id.list_item_title)).setText(title);
        // The toolbar Done button saves the item; the screen is already finishing when the click
        // returns, while the store fills only later, hence the poll below.
        clickDone(screen);
        assertTrue(screen.isFinishing());
        final List<ListItem>[] items = new List[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                items[0] = Alaska.getBbidModel().getListItems(listUri).get();
                // As in newList, this expects the list to have been empty, so a second newItem on
                // the same list would never see size 1.
                return items[0].size() == 1;
            }
        });
        return items[0].get(0);
    }

    @Test
    public void groupListsShowsTheListsAndOpensOne() throws Exception {
        String groupUri = newGroup("Hikers");
        String listUri = newList(groupUri, "Gear");
        GroupListsActivity screen = AppStart.screen(GroupListsActivity.class, groupIntent(GroupListsActivity.class, groupUri)).get();
        final GridView grid = (GridView) screen.findViewById(R.id.lists_grid);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter fills after the lists load, so its count is polled; 1 is the list
                // made above.
                return grid.getAdapter().getCount() == 1;
            }
        });
        // The empty-state layout is gone once the grid has a list.
        assertEquals(View.GONE, screen.findViewById(R.id.lists_empty_layout).getVisibility());
        // Position 0 is the only list; a null view and id 0 are enough for the grid's item-click
        // listener to run.
        grid.performItemClick(null, 0, 0);
        // AppStart.next gives the activity the tap started, so its class and intent can be
        // checked.
        Activity items = AppStart.next(screen);
        assertTrue(items instanceof GroupListItemsActivity);
        assertEquals(listUri, items.getIntent().getStringExtra("listUri"));
    }

    @Test
    public void groupListsOfAGroupWithoutListsShowsTheEmptyMessage() throws Exception {
        String groupUri = newGroup("Hikers");
        GroupListsActivity screen = AppStart.screen(GroupListsActivity.class, groupIntent(GroupListsActivity.class, groupUri)).get();
        final View empty = screen.findViewById(R.id.lists_empty_layout);
        // The empty message shows once loading finds no lists, so its visibility is polled rather
        // than asserted at once.
        await(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void newListItemSavesTheItemIntoTheList() throws Exception {
        String groupUri = newGroup("Hikers");
        String listUri = newList(groupUri, "Gear");
        ListItem item = newItem(groupUri, listUri, "Tent");
        // newItem has already waited for the list to hold this one item.
        assertEquals("Tent", item.title);
    }

    @Test
    public void groupListItemsShowsTheItemsAndOpensTheEditor() throws Exception {
        String groupUri = newGroup("Hikers");
        String listUri = newList(groupUri, "Gear");
        newItem(groupUri, listUri, "Tent");
        GroupListItemsActivity screen = AppStart.screen(GroupListItemsActivity.class,
                listIntent(GroupListItemsActivity.class, groupUri, listUri).putExtra("listName", "Gear")).get();
        final ListView list = (ListView) screen.findViewById(R.id.list_items_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a non-empty adapter is required here; the tap below uses the last position.
                return list.getAdapter().getCount() > 0;
            }
        });
        // populateItems has the ListView build its rows, so a tap by position reaches a real row
        // and its listener.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        Activity editor = AppStart.next(screen);
        assertTrue(editor instanceof EditListItemActivity);
    }

    @Test
    public void editListItemSendsTheNewTitle() throws Exception {
        String groupUri = newGroup("Hikers");
        final String listUri = newList(groupUri, "Gear");
        final ListItem item = newItem(groupUri, listUri, "Tent");
        EditListItemActivity screen = AppStart.screen(EditListItemActivity.class,
                listIntent(EditListItemActivity.class, groupUri, listUri).putExtra("itemId", item.uri)).get();
        EditText title = (EditText) screen.findViewById(R.id.list_item_title);
        // The stored title is already in the field when the screen is returned, so it is asserted
        // without waiting.
        assertEquals("Tent", title.getText().toString());
        title.setText("Big tent");
        clickDone(screen);
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getItem reads the item by its uri within the list; the poll ends once the stored
                // title is the new one.
                return "Big tent".equals(Alaska.getBbidModel().getItem(item.uri, listUri).title);
            }
        });
    }

    @Test
    @Config(shadows = ShadowPlatform.class)
    public void groupListsCommentPostsACommentShownWithItsWriterAndTime() throws Exception {
        // Seconds since the epoch, taken before anything is made, so the comment's timestamp,
        // compared in the same unit, must be at or after it.
        long before = System.currentTimeMillis() / 1000;
        AppStart.mainScreen();
        // The user is named Ann so the comment row can be checked for its writer's name.
        ProfileScreensTest.nameMyself("Ann");
        String groupUri = newGroup("Hikers");
        String listUri = newList(groupUri, "Gear");
        GroupListsCommentActivity screen = AppStart.screen(GroupListsCommentActivity.class,
                listIntent(GroupListsCommentActivity.class, groupUri, listUri)).get();
        final ListView comments = (ListView) screen.findViewById(R.id.list_comment_list);
        // The list starts empty, checked at once before anything is sent.
        assertEquals(0, comments.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.message_input_text)).setText("Who brings the stove?");
        // Sending is checked twice: first the store counts one comment, then the screen's adapter
        // shows it, since the adapter can lag the store.
        screen.findViewById(R.id.send_button).performClick();
        final String list = listUri;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Alaska.getBbidModel().countComments(list).get().size() == 1;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return comments.getAdapter().getCount() == 1;
            }
        });
        // The adapter's items are CommentData, whose timestamp is the one stored.
        CommentData comment = (CommentData) comments.getAdapter().getItem(0);
        assertTrue(comment.timestamp >= before);
        // getView with no view to reuse builds a fresh row, so the row can be read without laying
        // out the list.
        View row = comments.getAdapter().getView(0, null, comments);
        // The expected date text comes from the same TimeFormatter and the stored timestamp, so
        // the check does not depend on the clock when it runs.
        assertEquals(TimeFormatter.formatRelative(screen, comment.timestamp), ((TextView) row.findViewById(R.id.comment_date)).getText().toString());
        assertEquals("Ann", ((TextView) row.findViewById(R.id.comment_name)).getText().toString());
    }

    @Test
    public void newListThatStartsItemsOpensTheNewItemScreenOnTheList() throws Exception {
        final String groupUri = newGroup("Hikers");
        // With autoStartExtra set to true, the test expects NewListActivity to go on to the
        // new-item screen once the list is saved.
        final NewListActivity screen = AppStart.screen(NewListActivity.class, groupIntent(NewListActivity.class, groupUri)
                .putExtra(NewListActivity.autoStartExtra, true)).get();
        ((EditText) screen.findViewById(R.id.list_title)).setText("Gear");
        clickDone(screen);
        final Intent[] opened = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns; polling ends at the first
                // start after the save.
                opened[0] = shadowOf(screen).getNextStartedActivity();
                return opened[0] != null;
            }
        });
        assertTrue(screen.isFinishing());
        assertEquals(NewListItemActivity.class.getName(), opened[0].getComponent().getClassName());
        // The group's only list is the one just made, so its uri must be the one handed to
        // NewListItemActivity.
        assertEquals(Alaska.getBbidModel().getLists(groupUri).get().get(0).uri, opened[0].getStringExtra("listUri"));
    }

    @Test
    public void groupListItemsAddsATypedItem() throws Exception {
        String groupUri = newGroup("Hikers");
        final String listUri = newList(groupUri, "Gear");
        GroupListItemsActivity screen = AppStart.screen(GroupListItemsActivity.class,
                listIntent(GroupListItemsActivity.class, groupUri, listUri).putExtra("listName", "Gear")).get();
        EditText typed = (EditText) screen.findViewById(R.id.add_item_edit);
        typed.setText("Rope");
        screen.findViewById(R.id.add_new_list_item_button).performClick();
        // The typed field is emptied by the tap itself, before the store holds the item.
        assertEquals("", typed.getText().toString());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<ListItem> items = Alaska.getBbidModel().getListItems(listUri).get();
                // The item must be the only one and must carry the typed title.
                return items.size() == 1 && "Rope".equals(items.get(0).title);
            }
        });
    }

    @Test
    public void viewGroupProfileListCardShowsTheGroupsLists() throws Exception {
        String groupUri = newGroup("Hikers");
        newList(groupUri, "Gear");
        ViewGroupProfileActivity profile = AppStart.screen(ViewGroupProfileActivity.class,
                groupIntent(ViewGroupProfileActivity.class, groupUri)).get();
        final android.view.View card = profile.findViewById(R.id.group_list_card_view);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The card's count reads "1" once the group's lists have loaded; the title is then
                // checked at once.
                return "1".equals(((android.widget.TextView) card.findViewById(R.id.profile_card_count)).getText().toString());
            }
        });
        assertEquals("Gear", ((android.widget.TextView) card.findViewById(R.id.card_view_title)).getText().toString());
    }
}
