/*
 * Shows the items of one group list, named by the "listUri" extra, and sends create, update,
 * delete and restore requests for them through dataManager. Two spinners sit in the list as header
 * views. The filter spinner sets filterIndex and the sort spinner sets sortIndex, and each
 * selection builds a new ItemAdapter, whose filter, comparator, sections and header labels read
 * those two fields. updateFilters recounts the items into the filter labels; it runs once in
 * onCreate and again from the refresher task, which runs between onResume and onPause. A long
 * press stores the pressed item's id in selectedItemId, which the context-menu handler then uses.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupListItem;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.conversation.format.AdFilter;
import com.welbetia.conversation.format.ContactComparator;
import com.welbetia.ui.HeaderSpinnerAdapter;
import com.welbetia.ui.InlineImageEditText;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.SectionedAdapter;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupListItemsActivity extends GroupUriActivity {
	private Spinner filterSpinner, sortSpinner;
	private HeaderSpinnerAdapter filterAdapter, sortAdapter;
	/**
	 * Filter positions match both the label order in updateFilters and the cases of the adapter's
	 * accept: 0 incomplete, 1 completed, 2 all, 3 deleted, 4 assigned to the current user.
	 */
	private int filterIndex = 2; // All
	/**
	 * The comparator, getSectionIndex and bindHeaderView read this when they run, so a new value
	 * only takes effect once a new ItemAdapter is set.
	 */
	int sortIndex = 0; // By Due Date

	/**
	 * Section labels for sorting by category, read by section index in bindHeaderView; an entry's
	 * position is the section index that getSectionIndex returns for it.
	 */
	ArrayList<String> categories = new ArrayList<>();
	/**
	 * Plays the same role as categories, for sorting by assignee.
	 */
	ArrayList<String> assignees = new ArrayList<>();
	private InlineImageEditText addItemEditText;
	ListView listView;

	String listUri;
	ItemAdapter itemAdapter;
	private Context context;
	protected ContactStore dataManager;
	private String currentUser;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, so the menu must be built
	 * before a choice is handled.
	 */
	private String selectedItemId;

	public GroupListItemsActivity() {
		super(GroupConversationActivity.class);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, whether or not a case matched.
		switch (item.getItemId()) {
			case R.id.group_listsitem_menu_add:
				AppLogger.logGestureEvent("Group Add Item Clicked",
						GroupListItemsActivity.class);
				openNewItemScreen();
				break;
			case R.id.group_listsitem_menu_view_Comments:
				AppLogger.logGestureEvent("Group View Comments Clicked",
						GroupListItemsActivity.class);
				// Opening the comments screen also finishes this activity, which the add and
				// delete actions do not do.
				Intent commentsIntent = new Intent(this,
						GroupListsCommentActivity.class);
				commentsIntent.putExtra("groupUri", groupUri);
				commentsIntent.putExtra("listUri", listUri);
				startActivity(commentsIntent);
				finish();
				break;
			case R.id.group_listsitem_menu_delete:
				AppLogger.logGestureEvent("Group delete Item Clicked",
						GroupListItemsActivity.class);
				// Only the delete request is sent here; the screen stays open.
				dataManager.send(ContactStore.GroupRequestBuilder
						.deleteList(listUri));
				break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.group_listsitem_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		dataManager = Alaska.getBbidModel();

		listUri = getIntent().getStringExtra("listUri");

		currentUser = Alaska.getMainModel().getMyUserId();

		// When either check reports failure, onCreate returns before setContentView, so no views,
		// listeners or fetch request are set up.
		if (UiUtils.checkFailed(this, !TextUtils.isEmpty(listUri),
				"No list URI specified in Intent")) {
			return;
		}

		final String listName = getIntent().hasExtra("listName") ? getIntent()
				.getStringExtra("listName") : "";
		if (UiUtils.checkFailed(this,
				!TextUtils.isEmpty(listName), "Listname must be specified as title")) {
			return;
		}

		setContentView(R.layout.activity_group_list_items);

		Toolbar mainToolBar = (Toolbar) findViewById(R.id.main_toolbar);
		setToolbarTitle(mainToolBar, listName);

		addItemEditText = (InlineImageEditText) findViewById(R.id.add_item_edit);
		addItemEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView textView, int actionId,
							KeyEvent event) {
						// Fires on an Enter key event or on the IME Done action; returning false
						// leaves the event to the default handling.
						if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
								|| (actionId == EditorInfo.IME_ACTION_DONE)) {
							AppLogger.logGestureEvent(
									"OnEditorActionListener for mAddItemEditText clicked",
									GroupListItemsActivity.class);
							// Non-empty text becomes a new item with Normal priority and Pending
							// status, and the field is then cleared; empty text opens the full
							// new-item screen instead. The add button's click handler repeats this
							// same logic.
							if (addItemEditText.length() > 0) {
								String value = addItemEditText.getText()
										.toString();
								dataManager
										.send(ContactStore.GroupRequestBuilder.createItem(
												listUri,
												value,
												SyncScheduler.SyncRequests.CreateItem.Priority.Normal,
												SyncScheduler.SyncRequests.CreateItem.Status.Pending));
								addItemEditText.setText("");
								UiUtils.hideKeyboard(GroupListItemsActivity.this);
							} else {
								openNewItemScreen();
							}
						}
						return false;
					}
				});

		MaxLengthWatcher.attachTo(addItemEditText, 512);

		// Both spinners come from the same layout. They are inflated without a parent because they
		// are added later as list header views, which puts them at list positions 0 and 1, ahead
		// of the items.
		View filter = LayoutInflater.from(this).inflate(
				R.layout.list_item_group_list_item_spinner, null, false);
		View sort = LayoutInflater.from(this).inflate(
				R.layout.list_item_group_list_item_spinner, null, false);

		filterSpinner = (Spinner) filter.findViewById(R.id.spinner);
		sortSpinner = (Spinner) sort.findViewById(R.id.spinner);

		sortAdapter = new HeaderSpinnerAdapter(this, getResources().getString(
				R.string.sort_by));
		filterAdapter = new HeaderSpinnerAdapter(this, getResources()
				.getString(R.string.filter_by));
		sortAdapter.addAll(getResources().getStringArray(
				R.array.group_list_item_sort));

		// Position 0 of the sort array is the due-date sort, matching the starting sortIndex.
		sortAdapter.selectedPosition = 0;
		sortSpinner
				.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(
						sortAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
					@Override
					public void onPositionSelected(int position) {
						// The comparator and sections read sortIndex, so a fresh adapter is set to
						// regroup and resort the items.
						sortIndex = position;
						itemAdapter = new ItemAdapter();
						listView.setAdapter(itemAdapter);
					}
				}));

		sortSpinner.setAdapter(sortAdapter);
		sortSpinner.setSelection(sortAdapter.selectedPosition);

		// Fills the filter spinner with current counts and selects filterIndex.
		updateFilters();

		ImageView addNewButton = (ImageView) findViewById(R.id.add_new_list_item_button);
		if (addNewButton != null) {
			addNewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppLogger.logGestureEvent("addNewButton Clicked",
							GroupListItemsActivity.class);
					if (addItemEditText.length() > 0) {
						String value = addItemEditText.getText().toString();
						dataManager
								.send(ContactStore.GroupRequestBuilder.createItem(
										listUri,
										value,
										SyncScheduler.SyncRequests.CreateItem.Priority.Normal,
										SyncScheduler.SyncRequests.CreateItem.Status.Pending));
						addItemEditText.setText("");
						UiUtils.hideKeyboard(GroupListItemsActivity.this);
					} else {
						openNewItemScreen();
					}
				}
			});
		}

		listView = (ListView) findViewById(R.id.list_items_list);

		if (listView != null) {
			listView.addHeaderView(filter);
			listView.addHeaderView(sort);
		}

		View addListItemButton = findViewById(R.id.add_list_item_button);
		if (addListItemButton != null) {
			addListItemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.logGestureEvent("addListItemButton Clicked",
							GroupListItemsActivity.class);
					openNewItemScreen();
				}
			});
		}

		itemAdapter = new ItemAdapter();
		listView.setAdapter(itemAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition on the parent accounts for the two header views, so position
				// maps to the tapped item.
				GroupListItem item = (GroupListItem) parent
						.getItemAtPosition(position);
				// Deleted items do not open the edit screen; they are handled only from the
				// context menu.
				if (!item.isDeleted) {
					Intent intent = new Intent(GroupListItemsActivity.this,
							EditListItemActivity.class);
					intent.putExtra("listUri", listUri);
					intent.putExtra("groupUri", groupUri);
					intent.putExtra("itemId", item.itemId);
					startActivity(intent);
				}
			}
		});

		registerForContextMenu(listView);

		// Requests the list from the model; the rows themselves are read from
		// dataManager.getListItems(listUri) whenever an adapter is built.
		dataManager.send(new SyncScheduler.SyncRequests.FetchList(listUri));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this list as the active notification context while the screen is visible; onPause
		// clears it with null.
		Alaska.getNotificationManager().setActiveContext(
				ChatLogUtils.buildKey(listUri, "groupLists"));
		// Paired with stop in onPause, so filter counts are rebuilt only while the screen is in
		// the foreground.
		refresher.start();
	}

	@Override
	public void onPause() {
		Alaska.getNotificationManager().setActiveContext(null);
		refresher.stop();
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		GroupListItem item = (GroupListItem) listView
				.getItemAtPosition(adapterContextMenuInfo.position);
		menu.setHeaderTitle(item.title);

		// Saved so the handler for the chosen action knows which item it applies to.
		selectedItemId = item.itemId;

		// Live items offer mark complete or mark incomplete, depending on status, plus soft
		// delete. Deleted items offer restore and permanent removal.
		if (!item.isDeleted) {
			if (item.status == (GroupListItem.Status.Completed)) {
				menu.add(0,
						R.id.context_menu_item_groups_item_incomplete, 0,
						R.string.slide_menu_mark_incomplete);
			} else {
				menu.add(0, R.id.context_menu_item_groups_item_complete, 0,
						R.string.slide_menu_mark_complete);
			}
			menu.add(0, R.id.context_menu_item_groups_item_delete, 0,
					R.string.slide_menu_delete_item);
		} else {
			menu.add(0, R.id.context_menu_item_groups_item_restore, 0,
					R.string.slide_menu_restore_deleted_item);
			menu.add(0,
					R.id.context_menu_item_groups_item_remove_deleted, 0,
					R.string.slide_menu_remove_deleted_item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Each choice sends one request for selectedItemId. Delete is sent as non-permanent and
		// remove-deleted as permanent, so only an item that is already deleted can be removed for
		// good from here.
		switch (menuItem.getItemId()) {
			case R.id.context_menu_item_groups_item_incomplete:
				dataManager
						.send(ContactStore.GroupRequestBuilder
								.updateItem(listUri, selectedItemId)
								.setStatus(SyncScheduler.SyncRequests.UpdateItem.Status.Pending));
				break;
			case R.id.context_menu_item_groups_item_complete:
				dataManager
						.send(ContactStore.GroupRequestBuilder
								.updateItem(listUri, selectedItemId)
								.setStatus(SyncScheduler.SyncRequests.UpdateItem.Status.Completed));
				break;
			case R.id.context_menu_item_groups_item_delete:
				dataManager
						.send(ContactStore.GroupRequestBuilder
								.deleteItem(listUri, selectedItemId)
								.setPermanent(false));
				break;
			case R.id.context_menu_item_groups_item_restore:
				dataManager.send(new SyncScheduler.SyncRequests.RestoreItem(
						listUri, selectedItemId));
				break;
			case R.id.context_menu_item_groups_item_remove_deleted:
				dataManager
						.send(ContactStore.GroupRequestBuilder
								.deleteItem(listUri, selectedItemId)
								.setPermanent(true));
				break;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Orders by priority ordinal, highest ordinal first, then by title ignoring case. For ordinals
	 * o1 = 0 and o2 = 2 it returns 2, so item1 sorts after item2; with equal ordinals, the titles
	 * "apple" and "Banana" give a negative result.
	 */
	public static int compareItems(GroupListItem item1, GroupListItem item2) {
		final int o1 = NewListItemActivity.Priority.fromLabel(
				item1.priority.toString()).ordinal();
		final int o2 = NewListItemActivity.Priority.fromLabel(
				item2.priority.toString()).ordinal();

		if (o1 != o2) {
			return (o2 - o1);
		}

		return item1.title.compareToIgnoreCase(item2.title);
	}

	public final void updateFilters() {
		int incompleteCount = 0, allCount = 0, completedCount = 0, deletedCount = 0;

		// The result of get() is recast through a raw List into a list of GroupListItem.
		List<GroupListItem> items = (List<GroupListItem>) (List) dataManager
				.getListItems(listUri).get();

		// Incomplete and completed split every item between them, while deleted is counted
		// separately, so a deleted item also falls in one of the first two counts. For example,
		// three items, one of them completed and deleted, give incomplete 2, completed 1, all 3
		// and deleted 1.
		for (GroupListItem item : items) {
			if (item.status != (GroupListItem.Status.Completed)) {
				incompleteCount++;
			}
			if (item.status == (GroupListItem.Status.Completed)) {
				completedCount++;
			}
			if (item.isDeleted) {
				deletedCount++;
			}
			allCount++;
		}

		Resources res = this.getResources();

		// The label order must match the filterIndex cases in the adapter's accept; the
		// assigned-to-me label carries no count.
		String[] noRedDotItemlabels = new String[]{
				res.getString(R.string.group_list_item_filter_incomplete,
						incompleteCount),
				res.getString(R.string.group_list_item_filter_complete,
						completedCount),
				res.getString(R.string.group_list_item_filter_all, allCount),
				res.getString(R.string.group_list_item_filter_deleted,
						deletedCount),
				res.getString(R.string.group_list_item_filter_assignedtome) };

		filterAdapter.clear();
		filterAdapter.addAll(noRedDotItemlabels);
		// Keeps the user's current choice when the refresher rebuilds the labels.
		filterAdapter.selectedPosition = filterIndex;

		// The listener and adapter are set again on each rebuild. The callback builds a new
		// ItemAdapter so that accept sees the new filterIndex.
		filterSpinner
				.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(
						filterAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
					@Override
					public void onPositionSelected(int position) {
						filterIndex = position;
						itemAdapter = new ItemAdapter();
						listView.setAdapter(itemAdapter);
					}
				}));

		filterSpinner.setAdapter(filterAdapter);
		filterSpinner.setSelection(filterAdapter.selectedPosition);

	}

	/**
	 * Passes listUri and groupUri to the new-item screen. It is reached from the menu, from the
	 * add buttons, and from the editor action when the field is empty.
	 */
	private void openNewItemScreen() {
		Intent intent = new Intent(GroupListItemsActivity.this,
				NewListItemActivity.class);
		intent.putExtra("listUri", listUri);
		intent.putExtra("groupUri", groupUri);
		startActivity(intent);
	}

	/**
	 * <p>
	 * Shows the items of the list, filtered by the selected filter and
	 * grouped under headers that depend on the selected sort order.
	 * </p>
	 */
	final class ItemAdapter extends SectionedAdapter {
		/**
		 * The returned section number must mean the same thing that bindHeaderView gives it for
		 * the same sortIndex.
		 */
		@Override
		protected int getSectionIndex(Object contact) {
			GroupListItem item = (GroupListItem) contact;
			switch (sortIndex) {
				case 0:
					if (item.dueDate > 0) {
						// dueDate is compared with now() divided by 1000, and it is multiplied by
						// 1000 before formatting, so it is used in units a thousand times coarser
						// than now(). For example, a dueDate of 5 with now() returning 6000 gives
						// 5 < 6, so the item is past due.
						if (item.dueDate < TimeFormatter.now() / 1000) {
							return 0; // Past Due
						}
						return 1; // Due
					}
					return 2; // No Due Date
				case 1:
					// A priority that matches none of the three falls to section 1, together with
					// the Normal items.
					if (item.priority == GroupListItem.Priority.High) {
						return 0;
					} else if (item.priority == GroupListItem.Priority.Normal) {
						return 1;
					} else if (item.priority == GroupListItem.Priority.Low) {
						return 2;
					}
					return 1;
				case 2:
					// indexOf returns the first match, so a repeated category maps to the index
					// where it was first added. For example, "Home", then "work", then "Home"
					// yield sections 0, 1 and 0. An empty category uses the no-category label.
					if (item.category.isEmpty()) {
						categories.add(getResources().getString(
								R.string.no_category));
						return categories.indexOf(getResources().getString(
								R.string.no_category));
					}
					categories.add(item.category);
					return categories.indexOf(item.category);
				case 3:
					// The label is the not-assigned string when both URI and name are empty, the
					// stored name when only the URI is empty, and otherwise the contact's display
					// name looked up by URI.
					if (item.assigneeUri.isEmpty() && item.assigneeName.isEmpty()) {
						assignees.add(getResources().getString(
								R.string.not_assigned));
						return assignees.indexOf(getResources().getString(
								R.string.not_assigned));
					}
					if (item.assigneeUri.isEmpty()) {
						assignees.add(item.assigneeName);
						return assignees.indexOf(item.assigneeName);
					} else {
						assignees.add(dataManager.getContact(
								item.assigneeUri).displayName);
						return assignees.indexOf(dataManager.getContact(
								item.assigneeUri).displayName);
					}
				default:
					// Matches the else branch of bindHeaderView, which labels section 2 as no due
					// date.
					return 2;
			}
		}

		/** {@inheritDoc} */
		@Override
		protected View newItemView(int position, View convertView,
				ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					R.layout.list_item_group_list_item, parent, false);
		}

		/** {@inheritDoc} */
		@Override
		protected void bindItemView(View listItem, Object object) {
			final GroupListItem item = (GroupListItem) object;

			View deleteButton = listItem.findViewById(R.id.delete_item);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.logGestureEvent("delete Clicked",
							GroupListItemsActivity.class);
					// setPermanent(item.isDeleted) makes the first delete a soft one and makes
					// deleting an already deleted item permanent.
					dataManager
							.send(ContactStore.GroupRequestBuilder
									.deleteItem(listUri, item.itemId)
									.setPermanent(item.isDeleted));
				}
			});

			final CheckBox box = (CheckBox) listItem
					.findViewById(R.id.listitem_completed_checkbox);
			box.setChecked(item.status == (GroupListItem.Status.Completed));
			box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.logGestureEvent("checkboxView Clicked",
							GroupListItemsActivity.class);
					// By the time the click listener runs, the box has already toggled, so
					// isChecked gives the new state: checked sends Completed and unchecked sends
					// Pending.
					if (box.isChecked()) {
						dataManager
								.send(ContactStore.GroupRequestBuilder
										.updateItem(listUri, item.itemId)
										.setStatus(SyncScheduler.SyncRequests.UpdateItem.Status.Completed));
					} else {
						dataManager
								.send(ContactStore.GroupRequestBuilder
										.updateItem(listUri, item.itemId)
										.setStatus(SyncScheduler.SyncRequests.UpdateItem.Status.Pending));
					}
				}
			});

			ImageView priorityIndicator = (ImageView) listItem
					.findViewById(R.id.listitem_priority);
			// Normal priority hides the indicator; deleted items use the transparent versions of
			// the high and low images.
			if (item.priority == GroupListItem.Priority.High) {
				priorityIndicator
						.setImageResource(item.isDeleted ? R.drawable.high_priority_transparent
								: R.drawable.high_priority);
				priorityIndicator.setVisibility(View.VISIBLE);
			} else if (item.priority == GroupListItem.Priority.Normal) {
				priorityIndicator.setVisibility(View.GONE);
			} else if (item.priority == GroupListItem.Priority.Low) {
				priorityIndicator
						.setImageResource(item.isDeleted ? R.drawable.low_priority_transparent
								: R.drawable.low_priority);
				priorityIndicator.setVisibility(View.VISIBLE);
			}

			InlineImageTextView nameView = (InlineImageTextView) listItem
					.findViewById(R.id.listitem_name);
			nameView.setTypeface(null, item.isBold ? Typeface.BOLD
					: Typeface.NORMAL);

			nameView.setText(item.title);

			InlineImageTextView assignedView = (InlineImageTextView) listItem
					.findViewById(R.id.listitem_assigned_to);
			assignedView.setTypeface(null, item.isBold ? Typeface.BOLD
					: Typeface.NORMAL);

			// Makes the same three-way choice as the assignee sections in getSectionIndex, but
			// uses a different not-assigned string resource.
			if (item.assigneeUri.isEmpty()) {
				if (item.assigneeName.isEmpty()) {
					assignedView.setText(getString(R.string.group_list_items_not_assigned));
				} else {
					assignedView.setText(item.assigneeName);
				}
			} else {
				assignedView
						.setText(dataManager.getContact(
								item.assigneeUri).displayName);
			}

			TextView dueDateView = (TextView) listItem
					.findViewById(R.id.listitem_due_date);
			dueDateView.setTypeface(null, item.isBold ? Typeface.BOLD
					: Typeface.NORMAL);

			// A dueDate of zero or less hides the line; otherwise the value is scaled by 1000
			// before formatting.
			if (item.dueDate > 0) {
				dueDateView.setText(getString(R.string.group_list_items_due_date,
						TimeFormatter2.format(null, item.dueDate * 1000, 532498)));
				dueDateView.setVisibility(View.VISIBLE);
			} else {
				dueDateView.setVisibility(View.GONE);
			}

			// Both branches set the checkbox state and all three text colors, so a row's look
			// depends only on isDeleted.
			if (item.isDeleted) {
				box.setEnabled(false);
				nameView.setTextColor(getResources().getColor(R.color.button_disable_text_color));
				assignedView.setTextColor(getResources().getColor(
						R.color.button_disable_text_color));
				dueDateView.setTextColor(getResources().getColor(R.color.button_disable_text_color));
			} else {
				box.setEnabled(true);
				nameView.setTextColor(getResources().getColor(R.color.listItemTitle));
				assignedView
						.setTextColor(getResources().getColor(R.color.listItemSubtitle));
				dueDateView.setTextColor(getResources().getColor(R.color.listItemDate));
			}
		}

		public ItemAdapter() {
			// The comparator orders the items from getListItems(listUri), and AdFilter keeps only
			// those for which accept returns true. Both read sortIndex and filterIndex at call
			// time.
			super(new AdFilter(new ContactComparator(
					dataManager.getListItems(listUri)) {
				@Override
				public int compare(Object object, Object object2)
						throws TaskException {
					final GroupListItem item1 = (GroupListItem) object;
					final GroupListItem item2 = (GroupListItem) object2;

					int comare = 0;

					// Sort 0 orders by dueDate ascending, with compareItems breaking ties. Sorts 2
					// and 3 compare category or assigneeName ignoring case, then fall back to
					// compareItems. Any other sortIndex returns 0.
					if (sortIndex == 0) {
						comare = item1.dueDate > item2.dueDate ? 1
								: item1.dueDate < item2.dueDate ? -1
										: compareItems(item1, item2);
					} else if (sortIndex == 1) {
						return compareItems(item1, item2);
					} else if (sortIndex == 2) {
						final int categoryComare = item1.category
								.compareToIgnoreCase(item2.category);
						return categoryComare != 0 ? categoryComare
								: compareItems(item1, item2);
					} else if (sortIndex == 3) {
						final int assignedToComare = item1.assigneeName
								.compareToIgnoreCase(item2.assigneeName);
						return assignedToComare != 0 ? assignedToComare
								: compareItems(item1, item2);
					}

					return comare;
				}
			}) {
				@Override
				protected boolean accept(Object object) throws TaskException {
					GroupListItem item = (GroupListItem) object;
					// Index 4 turns the assignee contact's userId into a string and compares it
					// with the current user's id, ignoring case.
					if (filterIndex == 0) {
						return (item.status != (GroupListItem.Status.Completed));
					} else if (filterIndex == 1) {
						return (item.status == (GroupListItem.Status.Completed));
					} else if (filterIndex == 2) {
						return true;
					} else if (filterIndex == 3) {
						return item.isDeleted;
					} else if (filterIndex == 4) {
						return String.valueOf(dataManager
								.getContact(item.assigneeUri).userId)
								.equalsIgnoreCase(currentUser);
					}
					return false;
				}
			});
			// The empty layout is shown when the filter accepts no items.
			listView.setEmptyView(findViewById(R.id.list_items_empty_layout));
		}

		@Override
		protected ListHeaderView createHeaderView(ListHeaderView view) {
			// Reuses the given header view; a newly created one has its right label hidden.
			if (view == null) {
				view = new ListHeaderView(GroupListItemsActivity.this.context);
				view.setRightLabelViewVisibility(View.GONE);
			}
			return view;
		}

		@Override
		protected void bindHeaderView(ListHeaderView listHeaderView,
				int sectionIndex, List items) {
			// Labels must follow the section numbers that getSectionIndex gives for the same
			// sortIndex.
			if (sortIndex == 0) {
				switch (sectionIndex) {
					case 0:
						listHeaderView
								.setLeftLabel(getString(R.string.group_list_items_past_due));
						break;
					case 1:
						listHeaderView
								.setLeftLabel(getString(R.string.group_list_items_due));
						break;
					case 2:
						listHeaderView
								.setLeftLabel(getString(R.string.group_list_items_no_due_date));
						break;
				}
			} else if (sortIndex == 1) {
				switch (sectionIndex) {
					case 0:
						listHeaderView
								.setLeftLabel(getString(R.string.high_priority));
						break;
					case 1:
						listHeaderView
								.setLeftLabel(getString(R.string.normal_priority));
						break;
					case 2:
						listHeaderView
								.setLeftLabel(getString(R.string.low_priority));
						break;
				}
			} else if (sortIndex == 2) {
				// Category and assignee labels are read by section index from the lists filled in
				// getSectionIndex; when a list is empty, the default label is used.
				if (categories.size() == 0) {
					listHeaderView.setLeftLabel(getResources().getString(
							R.string.no_category));
				} else {
					listHeaderView.setLeftLabel(categories.get(sectionIndex));
				}
			} else if (sortIndex == 3) {
				if (assignees.size() == 0) {
					listHeaderView.setLeftLabel(getResources().getString(
							R.string.not_assigned));
				} else {
					listHeaderView.setLeftLabel(assignees.get(sectionIndex));
				}
			} else {
				// Any other sortIndex reuses the due-date labels, matching the default section in
				// getSectionIndex.
				switch (sectionIndex) {
					case 0:
						listHeaderView
								.setLeftLabel(getString(R.string.group_list_items_past_due));
						break;
					case 1:
						listHeaderView
								.setLeftLabel(getString(R.string.group_list_items_due));
						break;
					case 2:
						listHeaderView
								.setLeftLabel(getString(R.string.group_list_items_no_due_date));
						break;
				}
			}
		}
	}

	/**
	 * Rebuilds the filter labels; started in onResume and stopped in onPause.
	 */
	private final BackgroundTask refresher = new BackgroundTask((byte) 0) {
		@Override
		protected void run() {
			// Rebuilds the filter labels with fresh counts and selects filterIndex again each
			// time.
			updateFilters();
		}
	};
}
