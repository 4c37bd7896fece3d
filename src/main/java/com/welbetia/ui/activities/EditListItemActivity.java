/*
 * Edits an existing list item using the form inherited from NewListItemActivity. onCreate takes an
 * item id from the intent or saved state and requests a fetch; refreshForm then fills the title,
 * category, assignee, due date, priority and author fields from the cached item. On save, each
 * form value is compared with the cached item and a single update carrying only the changed fields
 * is sent. If another list is chosen, the item is saved to that list and a forced move request is
 * sent instead. itemId, listUri, dataManager and the adapters and spinners are shared with the
 * parent class.
 */
package com.welbetia.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.ListItem;
import com.welbetia.calendar.SyncScheduler.SyncRequests;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.UiUtils;

import java.util.Iterator;

public class EditListItemActivity extends NewListItemActivity {

    /**
     * Stays set for the activity's lifetime and is the key for every read and request on the item.
     */
    private String itemId;
    private InlineImageTextView lastEditedByView;
    private InlineImageTextView addedByView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Intent extras are checked first, so an id passed in the launching intent takes
        // precedence over one restored from saved state.
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty() && getIntent().getExtras().containsKey("itemId")) {
            itemId = getIntent().getStringExtra("itemId");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("itemId")) {
            itemId = savedInstanceState.getString("itemId");
        }
        // super.onCreate and the fetch run only when checkFailed returns false, which requires
        // itemId to be non-null and non-empty.
        if (!UiUtils.checkFailed(this, itemId != null && !itemId.isEmpty(), "No Item Id specified in Intent")) {
            super.onCreate(savedInstanceState);
            // Asks the sync layer for the item; refreshForm later reads it back through
            // dataManager.getItem with the same itemId and listUri.
            dataManager.send(new SyncRequests.FetchItem(itemId, listUri));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // Stored so onCreate's saved-state branch can recover the id when the activity is
        // recreated.
        instanceState.putString("itemId", itemId);
    }

    @Override
    protected final void refreshForm() {
        super.refreshForm();
        // All field values below come from this cached item.
        ListItem listItem = this.dataManager.getItem(itemId, listUri);
        titleEditText.setText(listItem.title);

        String category = listItem.category;
        // With no stored category the spinner keeps the selection the parent form already made.
        if (!TextUtils.isEmpty(category)) {
            categoryAdapter.selectItem(category);
            categorySpinner.setSelection(categoryAdapter.selectedPosition);
        }

        // The stored free-text name wins; if it is empty, the name is looked up by id in
        // assigneeUriByName, whose keys are ids and whose values are names, as the reverse search
        // in the save listener relies on.
        String assignee = TextUtils.isEmpty(listItem.assigneeName) ? assigneeUriByName.get(listItem.assigneeId) : listItem.assigneeName;
        assigneeAdapter.selectItem(assignee);
        assigneeSpinner.setSelection(assigneeAdapter.selectedPosition);

        // dueSeconds is in seconds, so it is scaled to milliseconds; for example 86400 becomes
        // 86,400,000 ms. Zero or negative means no due date, so the switch is turned off, dueDate
        // is cleared, and the button shows the current time as a starting value.
        if (listItem.dueSeconds * 1000L > 0) {
            dueSwitch.setChecked(true);
            dueDate = listItem.dueSeconds;
            dueDateButton.setText(TimeFormatter2.format(getApplicationContext(), dueDate * 1000, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));
        } else {
            dueSwitch.setChecked(false);
            dueDate = 0;
            dueDateButton.setText(TimeFormatter2.format(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));
        }

        NewListItemActivity.Priority priorityFromItem = NewListItemActivity.Priority.fromLabel(listItem.priority.toString());
        // The spinner position is the enum ordinal, and saving reads it back with
        // Priority.values()[selectedPosition], so the adapter order must match the enum order.
        priorityAdapter.selectedPosition = priorityFromItem.ordinal();
        prioritySpinner.setSelection(priorityAdapter.selectedPosition);

        String lastEditedBy;
        String lastEditedById = listItem.lastEditedById;
        // Name resolution order: the contact's display name when an id exists, otherwise the
        // stored name, otherwise null, which hides the view below.
        if (!TextUtils.isEmpty(lastEditedById)) {
            lastEditedBy = this.dataManager.getContact(lastEditedById).displayName;
        } else if ((TextUtils.isEmpty(listItem.lastEditedByName))) {
            lastEditedBy = null;
        } else {
            lastEditedBy = listItem.lastEditedByName;
        }

        // An empty name hides the row instead of showing the label with a blank name.
        if (!TextUtils.isEmpty(lastEditedBy)) {
            lastEditedByView.setVisibility(View.VISIBLE);
            lastEditedByView.setText(getString(R.string.list_item_edit_last_edited_by, lastEditedBy));
        } else {
            lastEditedByView.setVisibility(View.GONE);
        }

        String addedBy;
        String addedById = listItem.addedById;
        // Same resolution as for the last editor: contact by id, then stored name, then null.
        if (!TextUtils.isEmpty(addedById)) {
            addedBy = this.dataManager.getContact(addedById).displayName;
        } else if ((TextUtils.isEmpty(listItem.addedByName))) {
            addedBy = null;
        } else {
            addedBy = listItem.addedByName;
        }
        if (!TextUtils.isEmpty(addedBy)) {
            addedByView.setVisibility(View.VISIBLE);
            addedByView.setText(getString(R.string.list_item_edit_added_by, addedBy));
        } else {
            addedByView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void initViews() {
        super.initViews();
        // Either view may be missing from the layout, hence the null checks; refreshForm later
        // hides them again when there is no name to show.
        this.lastEditedByView = (InlineImageTextView) findViewById(R.id.list_item_last_edited_by);
        if (this.lastEditedByView != null) {
            this.lastEditedByView.setVisibility(View.VISIBLE);
        }

        this.addedByView = (InlineImageTextView) findViewById(R.id.list_item_added_by);
        if (this.addedByView != null){
            this.addedByView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void setupToolbar() {

        // Replaces the parent's toolbar setup with an edit title and a save label, then hands the
        // toolbar to the parent overload at the end.
        buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);

        buttonToolbar.setTitle(getResources().getString(R.string.group_edit_list_title));
        buttonToolbar.setPositiveButtonLabel(getResources().getString(R.string.save));
        buttonToolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLogger.logGestureEvent("buttonToolbar Negative Button Clicked", EditListItemActivity.class);
                AppLogger.logGestureEvent("negativebutton onClick", EditListItemActivity.class);

                // Cancel discards all form changes; nothing is sent.
                finish();
                UiUtils.finishAnimated(EditListItemActivity.this);
            }
        });
        buttonToolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLogger.logGestureEvent("buttonToolbar Positive Button Clicked", EditListItemActivity.class);
                AppLogger.logGestureEvent("positivebutton onClick", EditListItemActivity.class);

                // A blank or whitespace-only title sends nothing and skips finish; only
                // UiUtils.finishAnimated at the end runs.
                String title = titleEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(title)) {
                    String listUri = EditListItemActivity.this.listUri;
                    String originalListName = dataManager.getListItem(listUri, groupUri).name;
                    String selectedList = findListUri(listAdapter.getItem(listAdapter.selectedPosition));
                    // An empty selection or the current list means an in-place edit; any other
                    // list takes the move branch.
                    if (TextUtils.isEmpty(selectedList) || TextUtils.equals(selectedList, listUri)) {
                        ListItem item = EditListItemActivity.this.dataManager.getItem(itemId, EditListItemActivity.this.listUri);
                        Priority priority = Priority.values()[priorityAdapter.selectedPosition];
                        String assigneeName = assigneeAdapter.getItem(assigneeAdapter.selectedPosition);
                        // Look up the assignee id whose display name matches the selected entry
                        String assigneeId = "";
                        // The "not assigned" label clears both the name and the id, which stays
                        // empty.
                        if (TextUtils.equals(assigneeName, getString(AssigneeOption.NOT_ASSIGNED.labelRes))) {
                            assigneeName = "";
                        } else if (assigneeUriByName.containsValue(assigneeName)) {
                            // Reverse lookup of the id from the name, taking the first matching
                            // key. A name not in the map keeps an empty id and is saved as a
                            // free-text name.
                            Iterator<String> iterator = assigneeUriByName.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (TextUtils.equals(assigneeName, assigneeUriByName.get(key))) {
                                    assigneeId = key;
                                    break;
                                }
                            }
                        }
                        String category = categoryAdapter.getItem(categoryAdapter.selectedPosition);
                        if (TextUtils.equals(category, getString(CategoryOption.NONE.labelRes))) {
                            category = "";
                        }
                        // Once an id is found the name is cleared, so the update carries either an
                        // id or a name, not both.
                        if (!assigneeId.isEmpty()) {
                            assigneeName = "";
                        }

                        // Switch off saves 0, the same value refreshForm reads as "no due date".
                        long dueSeconds = dueSwitch.isChecked() ? dueDate : 0L;

                        SyncRequests.ItemUpdate update = ContactStore.GroupRequestBuilder.updateItem(EditListItemActivity.this.listUri, itemId);
                        boolean somethingChanged = false;
                        // Each field is added to the update only when it differs from the cached
                        // item. Priority compares the enum label with the stored priority's name.
                        if (!title.equals(item.title)) {
                            update.setTitle(title);
                            somethingChanged = true;
                        }
                        if (!priority.label.equals(item.priority.name())) {
                            update.setPriority(SyncRequests.ItemUpdate.PriorityCode.fromLabel(priority.label));
                            somethingChanged = true;
                        }

                        if (!TextUtils.equals(category, item.category)) {
                            update.setCategory(category);
                            somethingChanged = true;
                        }
                        if (dueSeconds != item.dueSeconds) {
                            update.setDueDate(dueSeconds);
                            somethingChanged = true;
                        }
                        if (!TextUtils.equals(assigneeId, item.assigneeId)) {
                            update.setAssignee(assigneeId);
                            somethingChanged = true;
                        }
                        if (!TextUtils.equals(assigneeName, item.assigneeName)) {
                            update.setAssigneeName(assigneeName);
                            somethingChanged = true;
                        }
                        // No request is sent when nothing differs, but the activity finishes
                        // either way.
                        if (somethingChanged) {
                            EditListItemActivity.this.dataManager.send(update);
                        }
                        finish();
                    } else {
                        String sourceListUri = EditListItemActivity.this.listUri;
                        String targetListName = selectedList;
                        String itemId = EditListItemActivity.this.itemId;
                        // saveItem receives the uri that findListUri returned for the chosen list.
                        // The forced move request for the source list and item is sent after it.
                        saveItem(targetListName);
                        EditListItemActivity.this.dataManager.send(ContactStore.GroupRequestBuilder.moveItem(sourceListUri, itemId).setForce(true));
                    }
                }
                UiUtils.finishAnimated(EditListItemActivity.this);
            }
        });

        // The parent overload receives the fully configured toolbar.
        setupToolbar(buttonToolbar);
    }
}
