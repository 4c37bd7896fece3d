/*
 * Lets the user create a new item in one list of a group: onCreate reads the list URI from the
 * Intent, builds four spinners (list, category, assignee, priority), and fills them from
 * ContactStore through refreshForm. refreshForm runs again on every resume through backgroundTask.
 * Choosing position 0 of the list, category or assignee spinner opens an InputDialog for a new
 * value. The Add button turns on once the title is non-empty. Pressing it resolves the chosen list
 * name back to its URI with findListUri, and saveItem sends one newListItem request to the store
 * before finishing.
 */
package com.welbetia.ui.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.Contact2;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupMemberInfo;
import com.welbetia.calendar.GroupListItem;
import com.welbetia.calendar.ListItem;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.HeaderSpinnerAdapter;
import com.welbetia.ui.InlineImageEditText;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.dialogs.InputDialog;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * groupUri, which every store query here uses, is inherited from GroupUriActivity and is not set
 * in this class.
 */
public class NewListItemActivity extends GroupUriActivity {
    protected Button dueDateButton;
    protected SwitchCompat dueSwitch;
    /**
     * Due date in whole seconds, not milliseconds, so every display and picker call multiplies it
     * by 1000; saveItem forces it to 0 when the due switch is off.
     */
    protected long dueDate;
    protected ButtonToolbar buttonToolbar;
    protected InlineImageEditText titleEditText;
    /**
     * Name of the list to preselect. It is looked up from the store only while empty, and it is
     * replaced by whatever name the user types in the new-list dialog.
     */
    private String listName;
    protected String listUri;
    protected ContactStore dataManager;

    /**
     * Keyed by list URI, with the list name as the value. Lookups by name therefore have to scan
     * the entries, as findListUri does. listsLoader clears and refills it on each non-pending
     * load.
     */
    protected final HashMap<String, String> listUriByName = new HashMap<>();
    /**
     * Keyed by member user URI, with the display name as the value. refreshForm adds to it but
     * never clears it, so entries from earlier refreshes stay.
     */
    protected final HashMap<String, String> assigneeUriByName = new HashMap<>();

    protected Spinner listSpinner;
    protected Spinner categorySpinner;
    protected Spinner assigneeSpinner;
    protected Spinner prioritySpinner;

    protected  HeaderSpinnerAdapter listAdapter;
    protected  HeaderSpinnerAdapter categoryAdapter;
    protected  HeaderSpinnerAdapter assigneeAdapter;
    protected  HeaderSpinnerAdapter priorityAdapter;

    /**
     * Returning false leaves the touch unconsumed, so the spinner still opens its dropdown after
     * the keyboard is hidden.
     */
    protected final View.OnTouchListener spinnerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            UiUtils.hideKeyboard(NewListItemActivity.this, true);
            return false;
        }
    };

    private final TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not applicable
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // buttonToolbar is created in setupToolbar after initViews attaches this watcher, so
            // text changes before then are skipped by the null check.
            if (buttonToolbar != null) {
                buttonToolbar.setPositiveButtonEnabled(!UiUtils.isEmpty(titleEditText));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Not applicable
        }
    };

    private final CompoundButton.OnCheckedChangeListener dueSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (dueDateButton != null) {
                dueDateButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Turning the switch on resets the due date to the current time in seconds,
                // discarding any date picked earlier. Turning it off stores 0 and hides the
                // button.
                dueDate = isChecked ? toSeconds(System.currentTimeMillis()) : 0;
                dueDateButton.setText(TimeFormatter2.format(getApplicationContext(), dueDate * 1000, 65540));
            }
        }
    };

    private final DatePickerDialog.OnDateSetListener dueDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The fresh Calendar keeps the current time of day, and set only replaces year, month
            // and day. The stored due date therefore carries today's clock time on the chosen
            // date.
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);
            dueDate = toSeconds(c.getTimeInMillis());
            dueDateButton.setText(TimeFormatter2.format(getApplicationContext(), c.getTimeInMillis(), 65540));
        }
    };

    /**
     * Its run body is only refreshForm. onResume starts it and onPause stops it.
     */
    private final BackgroundTask backgroundTask = new BackgroundTask() {
        @Override
        protected void run() {
            refreshForm();
        }
    };

    public NewListItemActivity() {
        // Registered in the constructor so the plugin is attached before any lifecycle callback,
        // including onCreate.
        addLifecycleListener(new ActivityPlugin());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Invalidated before the task starts, so the refreshForm it triggers reads the lists
        // through the loader's compute rather than from an earlier cached result.
        listsLoader.invalidate();
        // Activating the task runs refreshForm, so the spinners are rebuilt with current data on
        // every resume.
        backgroundTask.start();
    }

    @Override
    protected void onPause() {
        // The task is stopped before super.onPause, so no refresh starts once the activity begins
        // pausing.
        backgroundTask.stop();
        super.onPause();
    }

    /**
     * Declaration order matters: onCreate adds the labels as LOW, NORMAL, HIGH, and saveItem maps
     * the selected spinner position straight to values()[position]. Reordering the constants would
     * save the wrong priority.
     */
    public enum Priority {
        LOW(R.string.group_add_list_item_priority_low, "Low"),
        NORMAL(R.string.group_add_list_item_priority_normal, "Normal"),
        HIGH(R.string.group_add_list_item_priority_high, "High");

        public final int labelRes;
        public final String label;

        Priority(int labelRes, String label) {
            this.labelRes = labelRes;
            this.label = label;
        }

        /**
         * Keyed by the fixed English label, not the localized resource text. Only label strings
         * such as "High" will match here.
         */
        private static final Hashtable<String, Priority> byLabel = new Hashtable<>();
        static {
            for (Priority item : values()) {
                byLabel.put(item.label, item);
            }
        }

        /**
         * Any label not in the table, including null, falls back to NORMAL instead of failing.
         */
        public static Priority fromLabel(String label) {
            Priority result = byLabel.get(label);
            return result != null ? result : NORMAL;
        }
    }

    /**
     * Labels of the two special assignee entries that refreshForm inserts at positions 0 and 1.
     */
    public enum AssigneeOption {
        ADD_NEW(R.string.group_add_list_spinner_add_new),
        NOT_ASSIGNED(R.string.group_add_list_spinner_not_assigned);

        public final int labelRes;

        AssigneeOption(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    /**
     * Labels of the two special category entries. saveItem compares the chosen text against the
     * NONE label, so a real category spelled the same as that label is also saved as no category.
     */
    public enum CategoryOption {
        NEW_CATEGORY(R.string.group_add_list_category_new),
        NONE(R.string.group_add_list_category_none);

        public final int labelRes;

        CategoryOption(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    /**
     * Scans the URI-to-name map for the first entry whose name equals the argument and returns
     * that key. It returns "" when nothing matches, for example a list typed into the new-list
     * dialog, which is never put into the map here.
     */
    protected final String findListUri(String listName) {
        for (String uri : listUriByName.keySet()) {
            String title = listUriByName.get(uri);
            if (TextUtils.equals(listName, title)) {
                return uri;
            }
        }
        return "";
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listUri = getIntent().getStringExtra("listUri");
        // Without a non-empty listUri the method returns early, before the layout, adapters and
        // toolbar are set up.
        if (UiUtils.checkFailed(this, listUri != null && !listUri.isEmpty(), "No List URI specified in Intent")) {
            return;
        }

        setContentView(R.layout.activity_edit_list_item);
        dataManager = Alaska.getBbidModel();

        listAdapter = new HeaderSpinnerAdapter(this, getString(R.string.group_add_list_item_list));
        categoryAdapter = new HeaderSpinnerAdapter(this, getString(R.string.group_add_list_item_category));
        assigneeAdapter = new HeaderSpinnerAdapter(this, getString(R.string.group_add_list_item_assign_to));
        priorityAdapter = new HeaderSpinnerAdapter(this, getString(R.string.group_add_list_item_priority));


        // initViews must run first because it assigns prioritySpinner and the other views that the
        // next lines and refreshForm use.
        initViews();
        ArrayList<String> priorities = new ArrayList<>();
        priorities.add(getString(Priority.LOW.labelRes));
        priorities.add(getString(Priority.NORMAL.labelRes));
        priorities.add(getString(Priority.HIGH.labelRes));
        priorityAdapter.replaceItems(priorities);
        // NORMAL has ordinal 1, which is also its index in the list just built, so the spinner
        // opens on the middle entry.
        priorityAdapter.selectedPosition = Priority.NORMAL.ordinal();
        prioritySpinner.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(priorityAdapter, null));
        prioritySpinner.setAdapter(priorityAdapter);
        prioritySpinner.setSelection(priorityAdapter.selectedPosition);
        // refreshForm runs before setupToolbar, so buttonToolbar is still null while refreshForm
        // works and the title watcher's guard matters.
        refreshForm();
        setupToolbar();
    }

    protected CachedLoader<String> listsLoader = new CachedLoader<String>() {
        @Override
        protected List compute() throws TaskException {
            QueryResult queryListResult = dataManager.getLists(groupUri);
            List<String> result;
            // While the query is pending, the loader returns an empty list and leaves
            // listUriByName as it was.
            if (queryListResult.isPending()) {
                result = new ArrayList<>();
            } else {
                result = new ArrayList<>();
                listUriByName.clear();
                // The add-list label always sits at index 0. The list spinner callback treats
                // position 0 as the request to create a new list, and the Add button ignores it.
                result.add(getResources().getString(R.string.group_add_list_button));
                for (ListItem item : (List<ListItem>) queryListResult.get()) {
                    // Only lists whose active flag is exactly YES are offered. NO and any other
                    // state are left out.
                    if (item.active == TriState.YES) {
                        if (TextUtils.equals(listName, item.name) && TextUtils.equals(listUri, item.uri)) {
                            listUri = item.uri;
                        }
                        listUriByName.put(item.uri, item.name);
                        result.add(item.name);
                    }
                }
                // The adapter is told to redraw here, although refreshForm only hands it the new
                // list afterwards through replaceItems.
                listAdapter.notifyDataSetChanged();
            }
            return result;
        }
    };

    protected void initViews() {
        listSpinner = (Spinner) findViewById(R.id.list_item_list_name);
        if (listSpinner != null) {
            listSpinner.setOnTouchListener(spinnerTouchListener);
        }

        titleEditText = (InlineImageEditText) findViewById(R.id.list_item_title);
        if (titleEditText != null) {
            titleEditText.addTextChangedListener(titleWatcher);
        }
        // Titles are capped at 512 characters, the same limit the new-list dialog uses.
        MaxLengthWatcher.attachTo(titleEditText, 512);

        categorySpinner = (Spinner) findViewById(R.id.list_item_category_spinner);
        if (categorySpinner != null) {
            categorySpinner.setOnTouchListener(spinnerTouchListener);
        }

        assigneeSpinner = (Spinner) findViewById(R.id.list_item_assign_to_spinner);
        if (assigneeSpinner != null) {
            assigneeSpinner.setOnTouchListener(spinnerTouchListener);
        }

        dueSwitch = (SwitchCompat) findViewById(R.id.list_item_due_switch);
        if (dueSwitch != null) {
            dueSwitch.setOnCheckedChangeListener(dueSwitchListener);
        }
        // Seeds the due date with the current time, so the picker opens on today even before the
        // switch is touched.
        dueDate = toSeconds(Calendar.getInstance().getTimeInMillis());
        dueDateButton = (Button) findViewById(R.id.list_item_due_date);
        dueDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // The stored value is in seconds, so it is scaled back to milliseconds before the
                // Calendar can show the matching date.
                c.setTimeInMillis(1000 * dueDate);
                DatePickerDialog dialog = new DatePickerDialog(NewListItemActivity.this,
                        dueDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        dueDateButton.setText(TimeFormatter2.format(getApplicationContext(), dueDate * 1000, 65540));

        prioritySpinner = (Spinner) findViewById(R.id.list_item_priority_spinner);
        if (prioritySpinner != null) {
            prioritySpinner.setOnTouchListener(spinnerTouchListener);
        }
    }

    protected void setupToolbar() {
        buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        buttonToolbar.setTitle(getResources().getString(R.string.group_add_list_item_button));
        buttonToolbar.setPositiveButtonLabel(getResources().getString(R.string.add));
        // Starts disabled. titleWatcher turns it on once the title field has text.
        buttonToolbar.setPositiveButtonEnabled(false);
        buttonToolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mButtonToolbar NegativeButton Clicked", NewListItemActivity.class);
                // Closes the form without sending anything to the store.
                finish();
                UiUtils.hideKeyboard(NewListItemActivity.this);
            }
        });
        buttonToolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mButtonToolbar PositiveButton Clicked", NewListItemActivity.class);

                String selectedListUri = "";
                // Position 0 is the add-list entry, not a list, so it leaves the URI empty.
                if (listAdapter.selectedPosition != 0) {
                    selectedListUri = findListUri(listAdapter.getItem(listAdapter.selectedPosition));
                }
                // An empty URI means the selected name was not found in listUriByName; the click
                // is then only logged and nothing is saved.
                if (!TextUtils.isEmpty(selectedListUri)) {
                    saveItem(selectedListUri);
                } else {
                    AppLogger.logGestureEvent("List uri is empty", getClass());
                }
                UiUtils.hideKeyboard(NewListItemActivity.this);
            }
        });
        setButtonToolbar(buttonToolbar);
    }

    protected final void saveItem(String groupListUri) {
        // The title is trimmed before use, so a title of only spaces counts as empty.
        String itemTitle = titleEditText.getText().toString().trim();

        if (!TextUtils.isEmpty(itemTitle)) {
            // Relies on the priority adapter holding exactly the three labels in enum order, as
            // built in onCreate. Position 2 gives HIGH, for example.
            Priority priority = Priority.values()[priorityAdapter.selectedPosition];
            String assignee = assigneeAdapter.getItem(assigneeAdapter.selectedPosition);
            String categoryTitle = categoryAdapter.getItem(categoryAdapter.selectedPosition);

            // The NONE entry becomes null here and is sent as an empty category string in all
            // three request branches.
            if(TextUtils.equals(categoryTitle,getString(CategoryOption.NONE.labelRes)) ) {
                categoryTitle = null;
            }

            // An unchecked switch always sends 0, even if a date was picked while it was on.
            if (!dueSwitch.isChecked()) {
                dueDate = 0;
            }

            // A name matching a current member display name is sent as an assignee URI. Any other
            // name, whether typed in the dialog or taken from an earlier item's free-text
            // assignee, is sent with setAssigneeName instead.
            if(!TextUtils.equals(assignee, getString(AssigneeOption.NOT_ASSIGNED.labelRes))) {
                //An assignee is selected
                if(assigneeUriByName.containsValue(assignee)) {
                    //Add group member
                    String assigneeUri = null;
                    // Reverse lookup from display name to user URI. If two members share a display
                    // name, the first match in HashMap iteration order wins, and that order is
                    // unspecified.
                    for (String key: assigneeUriByName.keySet()) {
                        if(TextUtils.equals(assignee, assigneeUriByName.get(key))) {
                            assigneeUri = key;
                            break;
                        }
                    }
                    // Every new item is created with Pending status, and the enum label is
                    // converted through ItemPriority.fromString.
                    dataManager.send(ContactStore.GroupRequestBuilder.newListItem(
                            groupListUri,
                            itemTitle,
                            SyncScheduler.SyncRequests.ListItemEntry.ItemPriority.fromString(priority.label),
                            SyncScheduler.SyncRequests.ListItemEntry.ItemStatus.Pending
                    )
                            .setAssigneeUri(assigneeUri)
                            .setDueDate(dueDate)
                            .setCategory((categoryTitle == null) ?  "" : categoryTitle));

                } else {
                    //Add non group member
                    dataManager.send(ContactStore.GroupRequestBuilder.newListItem(
                            groupListUri,
                            itemTitle,
                            SyncScheduler.SyncRequests.ListItemEntry.ItemPriority.fromString(priority.label),
                            SyncScheduler.SyncRequests.ListItemEntry.ItemStatus.Pending
                    )
                            .setAssigneeName(assignee).setDueDate(dueDate).setCategory((categoryTitle == null) ?  "" : categoryTitle));
                }
            } else {
                //No assignee
                dataManager.send(ContactStore.GroupRequestBuilder.newListItem(
                        groupListUri,
                        itemTitle,
                        SyncScheduler.SyncRequests.ListItemEntry.ItemPriority.fromString(priority.label),
                        SyncScheduler.SyncRequests.ListItemEntry.ItemStatus.Pending

                ).setDueDate(dueDate).setCategory((categoryTitle == null) ?  "" : categoryTitle) );
            }
            // The activity closes right after the request is handed to the store, without waiting
            // for any result.
            finish();
        } else {
            // Writing back the trimmed, empty text fires titleWatcher, which switches the Add
            // button off again.
            titleEditText.setText(itemTitle);
        }
    }

    /**
     * Integer division truncates: 5999 ms becomes 5 s, not 6.
     */
    protected static long toSeconds(final long millis) {
        return millis / 1000;
    }

    protected void refreshForm() {
        // Existing items of the current list are read only to collect earlier categories and
        // free-text assignee names.
        QueryResult queryListResult = dataManager.getListItems(listUri);
        ArrayList<Integer> positions = new ArrayList<>();
        // Positions 0 and 1 are passed as pinned for both the category and assignee spinners,
        // matching the two option entries inserted at the top of each list.
        positions.add(0);
        positions.add(1);

        //Previous categories
        ArrayList<String> categories = new ArrayList<>();
        // Categories are de-duplicated with an exact, case-sensitive contains check, and empty or
        // null categories are skipped.
        List<GroupListItem> records = (List<GroupListItem>) queryListResult.get();
        for (GroupListItem record : records) {
            if (!TextUtils.isEmpty(record.category) && !categories.contains(record.category)) {
                categories.add(record.category);
            }
        }

        //Add new category at top
        categories.add(0, getString(CategoryOption.NEW_CATEGORY.labelRes));
        // Add none second
        categories.add(1, getString(CategoryOption.NONE.labelRes));

        // Get list name
        if (TextUtils.isEmpty(listName)) {
                // Looked up only while listName is empty, so later refreshes keep a name the user
                // typed in the dialog.
                ListItem item = dataManager.getListItem(listUri, groupUri);
                listName = item.name;

        }

        // The list spinner's entries come from listsLoader, with the add-list label first,
        // followed by active list names.
        listAdapter.replaceItems((ArrayList) listsLoader.get());
        listAdapter.selectItem(listName);
        listSpinner.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(listAdapter, null));
        listSpinner.setAdapter(listAdapter);
        listSpinner.setSelection(listAdapter.selectedPosition);
        // This callback replaces the plain selection listener set above.
        listSpinner.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(listAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
            @Override
            public void onPositionSelected(int position) {
                // Position 0 is the add-list entry placed there by listsLoader.
                if(position==0) {
                    final InputDialog dialog = InputDialog.newInstance();
                    dialog.setTitleRes(R.string.group_add_list_title);
                    dialog.setHintRes(R.string.group_add_list_title_hint);
                    dialog.maxLength = 512;
                    dialog.setNegativeTextRes(R.string.cancel);
                    dialog.setPositiveTextRes(R.string.ok);
                    dialog.setAllowCancel(false);
                    dialog.negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AppLogger.logGestureEvent("mItemCategory onSpinnerItemClicked Dialog Left Button Clicked", NewListItemActivity.class);
                            // Cancelling restores the entry that was selected before position 0,
                            // so the add-list entry never stays selected.
                            listAdapter.selectedPosition = listAdapter.previousPosition;
                            listSpinner.setSelection(listAdapter.selectedPosition);
                            dialogInterface.dismiss();
                        }
                    };
                    dialog.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AppLogger.logGestureEvent("mItemCategory onSpinnerItemClicked Dialog Right Button Clicked", NewListItemActivity.class);
                            String input = dialog.getText();
                            // An existing name, matched ignoring case, is just selected; no
                            // duplicate list is requested.
                            if(listAdapter.containsItemIgnoreCase(input)) {
                                listAdapter.selectItem(input);
                                listSpinner.setSelection(listAdapter.selectedPosition);
                            } else {
                                ContactStore bbidModel = Alaska.getBbidModel();
                                // The addList request is sent, and the typed name is pinned and
                                // shown at once. It is not added to listUriByName, so findListUri
                                // returns "" for it until the loader fills the map with a list of
                                // that name.
                                bbidModel.send(ContactStore.GroupRequestBuilder.addList(
                                        groupUri,
                                        input
                                ));
                                ArrayList<Integer> positions = new ArrayList<>();
                                positions.add(0);
                                listAdapter.pinItem(input, positions);
                                listName = input;

                            }
                            dialogInterface.dismiss();
                        }
                    };
                    dialog.showDialog(NewListItemActivity.this);
                }
            }
        }));


        // Ends with "new category" at 0 and "none" at 1, then the earlier categories in the order
        // they were first seen.
        categoryAdapter.reorderWithPinned(categories, positions);
        // Every refresh resets the category selection to none.
        categoryAdapter.selectItem(getString(CategoryOption.NONE.labelRes));
        categorySpinner.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(categoryAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
            @Override
            public void onPositionSelected(int position) {
                if(position==0) {
                    final InputDialog dialog = InputDialog.newInstance();
                    dialog.setTitleRes(R.string.group_add_list_category_new);
                    dialog.setHintRes(R.string.group_add_list_category_dialog_box_hint);
                    dialog.maxLength = 64;
                    dialog.setNegativeTextRes(R.string.cancel);
                    dialog.setPositiveTextRes(R.string.ok);
                    dialog.setAllowCancel(false);
                    dialog.negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AppLogger.logGestureEvent("mItemCategory onSpinnerItemClicked Dialog Left Button Clicked", NewListItemActivity.class);
                            // Cancel restores the previous category, so "new category" at position
                            // 0 never stays selected.
                            categoryAdapter.selectedPosition = categoryAdapter.previousPosition;
                            categorySpinner.setSelection(categoryAdapter.selectedPosition);
                            dialogInterface.dismiss();
                        }
                    };
                    dialog.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AppLogger.logGestureEvent("mItemCategory onSpinnerItemClicked Dialog Right Button Clicked", NewListItemActivity.class);
                            String input = dialog.getText();
                            // New categories are pinned at 0 and 1, as the option entries are; a
                            // name already present, ignoring case, is only selected.
                            if (!categoryAdapter.containsItemIgnoreCase(input)) {
                                ArrayList<Integer> pins = new ArrayList<>();
                                pins.add(0); pins.add(1);
                                categoryAdapter.pinItem(input, pins);
                            }
                            categoryAdapter.selectItem(input);
                            categorySpinner.setSelection(categoryAdapter.selectedPosition);
                            dialogInterface.dismiss();
                        }
                    };
                    dialog.showDialog(NewListItemActivity.this);
                }
            }
        }));
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(categoryAdapter.selectedPosition);


        //Previous assignees
        ArrayList<String> assignees = new ArrayList<>();
        // The member loop reads the query result straight away, with no pending check, unlike
        // listsLoader.
        List<GroupMemberInfo> members = (List<GroupMemberInfo>) dataManager.getGroupMembers(groupUri).get();
        for(GroupMemberInfo member : members) {
            Contact2 contact = dataManager.getContact(member.userUri);
            // Members whose active flag is anything but NO are offered, so an unknown state is
            // included. Lists, by contrast, require YES.
            if(member.active != TriState.NO) {
                assigneeUriByName.put(member.userUri, contact.displayName);
                assignees.add(contact.displayName);
            }
        }

        // Adds earlier free-text assignee names that are not already member names; these are later
        // saved by name, not by URI.
        for (GroupListItem record : records) {
            if (!TextUtils.isEmpty(record.assigneeName) && !assignees.contains(record.assigneeName)) {
                assignees.add(record.assigneeName);
            }
        }
        //Add new assignee option at top
        assignees.add(0, getString(AssigneeOption.ADD_NEW.labelRes));
        // Add not assigned second
        assignees.add(1, getString(AssigneeOption.NOT_ASSIGNED.labelRes));

        // Gives ADD_NEW at position 0, NOT_ASSIGNED at 1, then members followed by earlier
        // free-text names.
        assigneeAdapter.reorderWithPinned(assignees, positions);
        // Each refresh resets the assignee to not assigned.
        assigneeAdapter.selectItem(getString(AssigneeOption.NOT_ASSIGNED.labelRes));
        assigneeSpinner.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(assigneeAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
            @Override
            public void onPositionSelected(int position) {
                if(position==0) {
                    final InputDialog dialog = InputDialog.newInstance();
                    dialog.setTitleRes(R.string.group_add_list_item_assign_to);
                    dialog.setHintRes(R.string.group_add_list_assign_dialog_box_hint);
                    dialog.maxLength = 32;
                    dialog.setNegativeTextRes(R.string.cancel);
                    dialog.setPositiveTextRes(R.string.ok);
                    dialog.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AppLogger.logGestureEvent("mItemAssignTo onSpinnerItemClicked Dialog Right Button Clicked", NewListItemActivity.class);
                            String input = dialog.getText();
                            // A typed name not already present, ignoring case, is pinned as a new
                            // entry. Because it is not a member display name, saveItem sends it
                            // with setAssigneeName.
                            if (!assigneeAdapter.containsItemIgnoreCase(input)) {
                                ArrayList<Integer> pins = new ArrayList<>();
                                pins.add(0);
                                pins.add(1);
                                assigneeAdapter.pinItem(input, pins);
                            }
                            assigneeAdapter.selectItem(input);
                            assigneeSpinner.setSelection(assigneeAdapter.selectedPosition);
                            dialogInterface.dismiss();
                        }
                    };
                    dialog.negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AppLogger.logGestureEvent("mItemAssignTo onSpinnerItemClicked Dialog Left Button Clicked", NewListItemActivity.class);
                            // Cancel returns to the previous assignee, so "add new" at position 0
                            // is not left selected.
                            assigneeAdapter.selectedPosition = assigneeAdapter.previousPosition;
                            assigneeSpinner.setSelection(assigneeAdapter.selectedPosition);
                            dialog.dismiss();
                        }
                    };
                    dialog.showDialog(NewListItemActivity.this);
                }
            }
        }));
        assigneeSpinner.setAdapter(assigneeAdapter);
        assigneeSpinner.setSelection(assigneeAdapter.selectedPosition);

        // Focus goes back to the title after each refresh, so the title field is active after the
        // form is rebuilt.
        titleEditText.requestFocus();
    }

}
