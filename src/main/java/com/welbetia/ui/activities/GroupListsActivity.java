/*
 * Shows a group's lists in a grid and lets the user open, add or delete them. At creation it asks
 * the data service to restore the group's lists, while a loader-backed adapter reads them with
 * dataService.getLists(groupUri) and binds each list's name, item count and comment marker.
 * Tapping a list opens its items, long-pressing a deletable list offers deletion through a context
 * menu, and both the add button and the options menu open the new-list screen. onResume starts the
 * toolbar's group updater and the time-in-lists timer, onPause stops them, and onDestroy releases
 * the toolbar and pauses the adapter.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.EventTracker;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.main.groups.GroupsMainToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.ListItem;
import com.welbetia.calendar.SyncScheduler.SyncRequests;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.LoaderAdapter;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the activity for group lists
 */
public class GroupListsActivity extends GroupUriActivity {

    /** The data service interface. */
    protected ContactStore dataService;

    /** Adapter for the group's lists. */
    private ListsAdapter listsAdapter;

    /** The grid view for showing group lists. */
    private GridView listsGrid;

    /** The view for showing an empty message. */
    private View emptyView;

    /** The toolbar at the top of the window. */
    private GroupsMainToolbar toolbar;

    /** Temporary storage holding the Uri info of the list being deleted */
    private String pendingListUri;

    public GroupListsActivity() {
        super(MainActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is handled, yet every item returns true, so any selection counts as
        // consumed here.
        switch (item.getItemId()) {
        case R.id.group_lists_menu_add:
            AppLogger.logGestureEvent("Group Add List Clicked", GroupPictureActivity.class);
            startNewList(this, groupUri);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first; the return value is left to the base class.
        getMenuInflater().inflate(R.menu.group_lists_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dataService must be set before the adapter is built, because the adapter's loader calls
        // dataService.getLists.
        dataService = Alaska.getBbidModel();
        setContentView(R.layout.activity_group_lists);

        toolbar = (GroupsMainToolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, "");
        toolbar.setup(groupUri);

        final View addListButton = findViewById(R.id.add_list_button);
        addListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("add list button onClick", GroupListsActivity.class);
                startNewList(GroupListsActivity.this, groupUri);
            }
        });

        listsGrid = (GridView) findViewById(R.id.lists_grid);

        emptyView = findViewById(R.id.lists_empty_layout);

        // Clicking on a list in the grid view opens the items of that list
        listsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLogger.logGestureEvent("listgridview onItemClick", GroupListsActivity.class);
                // The adapter's loader yields only ListItem records, so the item at the tapped
                // position is cast to ListItem.
                ListItem list = (ListItem) listsAdapter.getItem(position);
                Intent listItemActivity = new Intent(GroupListsActivity.this, GroupListItemsActivity.class);
                // The group uri, list uri and list name go to GroupListItemsActivity as extras
                // under the keys groupUri, listUri and listName.
                listItemActivity.putExtra("groupUri", groupUri);
                listItemActivity.putExtra("listUri", list.uri);
                listItemActivity.putExtra("listName", list.name);
                GroupListsActivity.this.startActivity(listItemActivity);
            }
        });

        // The adapter is created only after listsGrid and emptyView are assigned, since its loader
        // reads both fields when it computes.
        listsAdapter = new ListsAdapter();
        listsGrid.setAdapter(listsAdapter);

        // Registering the grid makes a long press call onCreateContextMenu with the pressed item's
        // position.
        registerForContextMenu(listsGrid);

        // Ask the service to send down the latest lists
        dataService.send(ContactStore.GroupRequestBuilder.restore(groupUri, SyncRequests.GroupRestore.Kind.Lists));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AppLogger.logGestureEvent("ListGridview onItemLongClick", GroupListsActivity.class);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes the adapter; if no item is found there, no menu entries are added.
        ListItem item = (ListItem) listsAdapter.getItem(info.position);

        if (item != null) {
            // Only lists whose deletable flag is YES get the delete entry; for any other state the
            // menu stays empty and super is not called.
            if (item.deletable == TriState.YES) {
                // The uri is kept in a field because onContextItemSelected receives only the
                // MenuItem; opening another deletable list's menu overwrites it.
                pendingListUri = item.uri;
                menu.setHeaderTitle(item.name);
                menu.add(0, R.id.context_menu_item_groups_list_delete, 0, R.string.delete);
                super.onCreateContextMenu(menu, v, menuInfo);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.context_menu_item_groups_list_delete:
            // Only a delete request for the stored list uri is sent here; nothing in this method
            // changes the grid.
            dataService.send(ContactStore.GroupRequestBuilder.deleteList(pendingListUri));
            break;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stopping the timer and the updater mirrors onResume, which starts them after
        // super.onResume.
        Alaska.getEventTracker().stopTimer(EventTracker.Metric.TimeInGroupLists);
        toolbar.groupUpdater.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.groupUpdater.start();
        Alaska.getEventTracker().startTimer(EventTracker.Metric.TimeInGroupLists);
    }

    @Override
    protected void onDestroy() {
        // The null check guards the toolbar, which this method sets to null after releasing it.
        if (toolbar != null) {
            toolbar.release();
            toolbar = null;
        }
        // The adapter is paused before its reference is dropped.
        listsAdapter.pause();
        listsAdapter = null;
        listsGrid = null;
        super.onDestroy();
    }

    /**
     * Begin creating a new list for the given group
     *
     * @param activity The activity that starts the new list activity.
     * @param groupUri The uri of the group.
     */
    public static void startNewList(Activity activity, String groupUri) {
        // Static, taking the calling activity, so any screen can start list creation for a group
        // uri.
        Intent newListActivity = new Intent(activity, NewListActivity.class);
        newListActivity.putExtra("groupUri", groupUri);
        activity.startActivity(newListActivity);
    }

    /** Adapter to bind the data to UI */
    private final class ListsAdapter extends LoaderAdapter {

        /**
         * Shows the list's name, its number of items and whether it has comments.
         */
        @Override
        protected final void bindView(View view, Object object) throws TaskException {
            // bindView shows the number of entries returned by getListItems for the list, and
            // shows the comment icon only when countComments returns a non-empty result; INVISIBLE
            // keeps the icon's space in the layout.
            final ListItem item = (ListItem) object;
            final InlineImageTextView nameText = (InlineImageTextView) view.findViewById(R.id.lists_label);
            nameText.setText(item.name);
            final TextView number = (TextView) view.findViewById(R.id.lists_number);
            number.setText(String.valueOf(dataService.getListItems(item.uri).size()));
            final ImageView commentIcon = (ImageView) view.findViewById(R.id.lists_comment);
            commentIcon.setVisibility(dataService.countComments(item.uri).size() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        /** Create a new view for this adapter */
        @Override
        protected final View newView(int position, View recycleView, ViewGroup parent) {
            // recycleView is not reused; a fresh cell is always inflated, with attachToRoot false
            // so the grid attaches it itself.
            final LayoutInflater inflater = LayoutInflater.from(GroupListsActivity.this);
            return inflater.inflate(R.layout.list_item_group_list, parent, false);
        }

        public ListsAdapter() {
            // The loader's compute step reads the group's lists from the data service and also
            // sets up the grid's empty view.
            super(new CachedLoader<ListItem>() {
                @Override
                protected final List<ListItem> compute() {
                    final List<ListItem> records = new ArrayList<ListItem>();
                    QueryResult<ListItem> result = dataService.getLists(groupUri);
                    // The empty view is attached at most once, since getEmptyView() is no
                    // longer null afterwards; the grid then shows it while it has no lists.
                    if (listsGrid.getEmptyView() == null) {
                        emptyView.setVisibility(View.VISIBLE);
                        listsGrid.setEmptyView(emptyView);
                    }
                    // Results are copied one by one into a new ArrayList, so an empty query result
                    // returns an empty list and the grid shows the empty view.
                    if (!result.isEmpty()) {
                        for (int i = 0; i < result.size(); i++) {
                            records.add(result.get(i));
                        }
                    }
                    return records;
                }
            });
        }
    }
}
