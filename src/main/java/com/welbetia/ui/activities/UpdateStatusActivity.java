/*
 * Lets the user choose, add, edit, delete and toggle the busy flag of status messages loaded from
 * the data store's "status" collection. onCreate wires up the toolbar, the add button and the
 * list, then restores the last chosen row position from the default shared preferences under the
 * key "Status". The inner adapter binds each StatusItem row, auto-selects the restored position
 * once, and attaches edit, delete and busy-toggle handlers that each send a request through the
 * shared DataStore. The fields selectedIndex, autoSelectPending and lastId are read and written by
 * both the activity's listeners and the adapter's bindView.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.DataStore;
import com.welbetia.model.StatusItem;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.dialogs.InputDialog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStatusActivity extends BaseActivity {
    /**
     * Shared model taken from Alaska; it loads the status collection and receives every add,
     * change and remove request this screen sends.
     */
    final DataStore client = Alaska.getMainModel();

    /**
     * Loaded status rows backing the adapter; bindView calls get() on it to check that
     * selectedIndex is within the list size.
     */
    private Result<List<StatusItem>> statusSource;
    /**
     * Largest status id seen while binding rows or posting a status. It is 0 until then.
     */
    private long lastId = 0;
    ListView listView;
    StatusListAdapter adapter;

    ButtonToolbar toolbar;
    /**
     * Literal default names, compared case-insensitively to keep the edit, delete and busy
     * controls off the default rows, and compared exactly to swap in localized label text.
     */
    static String busyStatus = "Busy";
    static String availableStatus = "Available";
    /**
     * Adapter position of the chosen row, where -1 means nothing is chosen. onCreate replaces it
     * with the saved position, and a confirmed delete sets it back to -1.
     */
    int selectedIndex = -1;
    private SharedPreferences prefs;
    /**
     * Stays true until bindView finds the row at the restored selectedIndex and clicks it
     * programmatically, so the saved selection is applied only once per activity instance.
     */
    private boolean autoSelectPending = true;

    /**
     * Builds the screen in a fixed order: layout, injection, toolbar and add button, then the data
     * source, list, adapter and restored selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_status_activity);
        getComponent3().inject(this);

        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);

        toolbar.setTitle(getResources().getString(R.string.title_activity_change_status));
        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // pressed cancel to exit activity
                finish();
            }
        });
        toolbar.setPositiveButtonLabel(getResources().getString(R.string.done));
        toolbar.setPositiveButtonEnabled(false); // Wait till something is selected before enabling the done button
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                AppLogger.logGestureEvent("Done button onClick", UpdateStatusActivity.class);
                // With no row chosen the click does nothing and the activity stays open. Otherwise
                // one element {"name":"statusMessageId","value":{"id":<row id>}} is sent as a
                // change to the "global" list.
                if (selectedIndex >= 0) {
                    JSONObject submissionElement = new JSONObject();
                    List<JSONObject> submissionList = new LinkedList<JSONObject>();
                    try {
                        submissionList.add(submissionElement
                                .put("name", "statusMessageId")
                                .put("value", new JSONObject().put("id", ((StatusItem) adapter.getItem(selectedIndex)).id)
                                ));
                        UpdateStatusActivity.this.client.send(DataStore.AppRequestFactory.listChange(submissionList, "global"));
                        if (null != prefs) {
                            // The position is saved rather than the id, so on the next open the
                            // same position is selected even if the rows have changed.
                            saveSelection("Status", selectedIndex);
                        }
                    } catch (JSONException e) {
                        AppLogger.logError(e);
                    }
                    // The activity closes even if building the JSON failed and nothing was sent.
                    finish();
                }
            }
        });
        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final InputDialog inputDialog =
                        InputDialog.newInstance();
                // New status text is limited to 256 characters, the same limit the edit dialog
                // uses.
                inputDialog.maxLength = 256;

                inputDialog.setTitleRes(R.string.update_list_new_status_sub_title)
                        .setNegativeTextRes(R.string.cancel)
                        .setPositiveTextRes(R.string.add).positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppLogger.logGestureEvent("RightButton Clicked", UpdateStatusActivity.class);

                                String addText = inputDialog.getText().trim();
                                UpdateStatusActivity activity = UpdateStatusActivity.this;


                                // The busy checkbox counts only when the dialog has one and it is
                                // not GONE; otherwise the new status is posted with showBusy
                                // false.
                                if (inputDialog.checkBox != null && inputDialog.checkBox.getVisibility() != View.GONE) {
                                    activity.postStatus(addText, inputDialog.checkBox.isChecked());
                                } else {
                                    activity.postStatus(addText, false);
                                }
                            }
                        };
                // The busy icon and the busy third-line text are applied to the dialog's views
                // when those views already exist, and are also stored in iconRes and
                // thirdLineText.
                inputDialog.showCheckBox = true;
                if (inputDialog.infoIcon != null) {
                    if (inputDialog.infoIcon.getVisibility() == View.GONE) {
                        inputDialog.infoIcon.setVisibility(View.VISIBLE);
                    }
                    inputDialog.infoIcon.setImageResource(R.drawable.ic_busy_red);
                    inputDialog.iconRes = R.drawable.ic_busy_red;
                }
                inputDialog.iconRes = R.drawable.ic_busy_red;
                inputDialog.setHintRes(R.string.update_list_new_status_hint);
                String busyText = getString(R.string.main_status_busy);
                if (inputDialog.infoThirdLine != null) {
                    if (inputDialog.infoThirdLine.getVisibility() == View.GONE) {
                        inputDialog.infoThirdLine.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(busyText)) {
                        inputDialog.infoThirdLine.setText(busyText);
                    }
                }
                inputDialog.thirdLineText = busyText;
                inputDialog.showDialog(UpdateStatusActivity.this);

            }
        });

        // The source has to exist before the adapter is built, because the adapter is constructed
        // from it.
        statusSource = client.getCollection(new ApiQuery("status"), StatusItem.class);

        // Setup list

        listView = (ListView) findViewById(R.id.change_status_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // Check to see if something is selected hence OK should be enabled
            public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Records the position, enables Done and notifies the adapter, so that bindView
                // recomputes which row shows the edit and delete buttons.
                selectedIndex = position;
                toolbar.setPositiveButtonEnabled(true);
                adapter.notifyDataSetChanged();

            }
        });

        adapter = new UpdateStatusActivity.StatusListAdapter(statusSource, UpdateStatusActivity.this);

        listView.setAdapter(adapter);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read after the adapter is attached; if no value was saved the first row is used.
        // bindView resets an out-of-range value to 0; for example, a saved 5 with three rows
        // becomes 0.
        selectedIndex = prefs.getInt("Status", 0);  // Set default selection to what was last set
    }

    /**
     * Writes the value asynchronously with apply(), and does nothing when prefs is null or the key
     * is empty.
     */
    private void saveSelection(String key, int selection) {
        if (null != prefs && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, selection);
            editor.apply();
        }
    }

    /**
     * Returns true when the text matches, ignoring case, the localized Available or Busy string or
     * the status of any loaded row. For example, "busy" counts as known. Adding and editing use it
     * to refuse duplicate entries.
     */
    private boolean isKnownStatus(String status)
    {
        if (status.equalsIgnoreCase(getResources().getString(R.string.main_status_available)) ||
                status.equalsIgnoreCase(getResources().getString(R.string.main_status_busy))) {
            return true;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            if (status.equalsIgnoreCase(((StatusItem) adapter.getItem(i)).status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for duplicate or blank text. Otherwise it builds {"status","showBusy","id"},
     * sends it as an add to the "status" list, and refreshes the list. It returns true only if
     * that request was built and sent without a JSONException.
     */
    private boolean postStatus(String statusMessage, boolean showBusy) {
        boolean success = false;
        if (isKnownStatus(statusMessage)) {
            return success;
        }
        if (!TextUtils.isEmpty(statusMessage) && statusMessage.trim().length() > 0) {
            // lastId is raised to the largest id among all loaded rows. For example, if ids 3, 7
            // and 5 are loaded, the new status gets id 8.
            for (int i = 0; i < adapter.getCount(); i++) {
                lastId = Math.max(lastId, ((StatusItem) adapter.getItem(i)).id);
            }
            // The new id is one above the largest id seen, so it does not clash with any loaded
            // row.
            long id = lastId + 1;
            JSONObject submissionElement = new JSONObject();
            List<JSONObject> submissionList = new LinkedList<JSONObject>();

            try {
                submissionList.add(submissionElement.put("status", statusMessage)
                        .put("showBusy", showBusy)
                        .put("id", id));
                client.send(DataStore.AppRequestFactory.listAdd(submissionList, "status"));
                listView.invalidateViews();
                adapter.notifyDataSetChanged();
                success = true;
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
        }
            return success;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A list adapter over the status Result. newView inflates a row and caches its child views in
     * a ViewHolder. bindView fills that row from a StatusItem and attaches the row's handlers.
     */
    final class StatusListAdapter extends BaseListAdapter implements ListAdapter {
        private final LayoutInflater inflater;

        public StatusListAdapter(Result<List<StatusItem>> source, Context context) {
            super(source);
            inflater = LayoutInflater.from(context);
        }

        private final class ViewHolder {
            LinearLayout container;
            TextView label;
            ImageView editButton;
            ImageView deleteButton;
        }

        @Override
        protected final Object getItemKey(Object item) {
            // Rows are keyed by their id as a string, so two items with the same id share a key.
            return String.valueOf(((StatusItem) item).id);
        }

        @Override
        protected final View newView(int position, View convertView, ViewGroup parent) {
            UpdateStatusActivity.StatusListAdapter.ViewHolder holder = new UpdateStatusActivity.StatusListAdapter.ViewHolder();
            View view = inflater.inflate(R.layout.list_item_change_status, parent, false);

            holder.container = (LinearLayout) view.findViewById(R.id.list_change_status_busy);
            holder.editButton = (ImageView) view.findViewById(R.id.status_edit);
            holder.deleteButton = (ImageView) view.findViewById(R.id.status_delete);
            holder.label = (TextView) view.findViewById(R.id.list_change_status_edit);

            // The holder is stored as the view's tag so that bindView can reuse the lookups
            // without calling findViewById again.
            view.setTag(holder);
            return view;
        }

        @Override
        protected final void bindView(View view, Object o) throws TaskException {
            // get our tag back
            final StatusItem statusItem = (StatusItem) o;
            UpdateStatusActivity.StatusListAdapter.ViewHolder holder = (UpdateStatusActivity.StatusListAdapter.ViewHolder) view.getTag();

            // Keep our largest available Status object id updated
            if (lastId < statusItem.id) {
                lastId = statusItem.id;
            }

            //Set the Previous selection option
            if (autoSelectPending) {
                // Resets a restored position that is past the end of the list, so the getItem call
                // below stays in range.
                if (selectedIndex >= statusSource.get().size()) {
                    selectedIndex = 0;
                }
                // performItemClick goes through the list's item click listener, which sets
                // selectedIndex, enables Done and notifies the adapter. The click happens only
                // while the bound row is the one at selectedIndex.
                StatusItem selectedStatus = (StatusItem) getItem(selectedIndex);

                    if (null != selectedStatus && selectedStatus.id == statusItem.id) {
                        listView.performItemClick(
                                null,
                                selectedIndex,
                                adapter.getItemId(selectedIndex));
                        toolbar.setPositiveButtonEnabled(true);
                        autoSelectPending = false;
                }
            }


            // Conditional layout control
            View statusButtonsLayout = view.findViewById(R.id.status_buttons_layout);
            // With no valid selection, the edit and delete buttons are hidden on every row.
            if ((selectedIndex < 0) || (selectedIndex >= statusSource.get().size())) {
                // no selection yet, hide edit & delete
                statusButtonsLayout.setVisibility(View.GONE);
            } else {
                // Deletion of the default status messages is not allowed.
                boolean selectedItem = ((StatusItem) getItem(selectedIndex)).id == statusItem.id;
                // Only a custom row that is the selected one has its edit and delete buttons made
                // visible. The visibility of default rows is not set here.
                if (!statusItem.status.equalsIgnoreCase(busyStatus) &&
                        !statusItem.status.equalsIgnoreCase(availableStatus)) {
                    // selection & not one of defaults
                    statusButtonsLayout.setVisibility(selectedItem ? View.VISIBLE : View.GONE);
                }
            }

            // label text, with formatting
            String labelText = MessageFormatter.formatStatus(UpdateStatusActivity.this, "", statusItem.status);
            // This check is exact and case-sensitive, unlike the case-insensitive checks above.
            // Only a formatted label equal to "Busy" or "Available" gets the localized text.
            if (labelText.equals(busyStatus)) {
                // use the localized strings for busy / available
                labelText = getResources().getString(R.string.main_status_busy);
            } else if (labelText.equals(availableStatus)) {
                labelText = getResources().getString(R.string.main_status_available);
            }
            holder.label.setText(labelText);
            // Opens a dialog prefilled with the row's current text. On Done the trimmed text is
            // sent as a change {"id","status"} to the "status" list, unless it is blank or already
            // known. The list is refreshed in every case.
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final InputDialog inputDialog = InputDialog.newInstance();
                    inputDialog.maxLength = 256;

                    inputDialog.setTitleRes(R.string.widget_edit_status_message)
                            .setNegativeTextRes(R.string.cancel)
                            .setPositiveTextRes(R.string.done).positiveListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppLogger.logGestureEvent("RightButton Clicked", SelectCategoryActivity.class);

                                    String addText = inputDialog.getText().trim();
                                    long id = statusItem.id;
                                    JSONObject submissionElement = new JSONObject();
                                    // This rejects a match with any row, including the row being
                                    // edited, so saving unchanged text sends nothing.
                                    if (!isKnownStatus(addText)) {
                                        List<JSONObject> submissionList = new LinkedList<JSONObject>();

                                        try {
                                            if (!TextUtils.isEmpty(addText) && addText.trim().length() > 0) {

                                                submissionList.add(submissionElement.put("id", id)
                                                        .put("status", addText));

                                                client.send(DataStore.AppRequestFactory.listChange(submissionList, "status"));
                                            }
                                        } catch (JSONException e) {
                                            AppLogger.logError(e);
                                        }
                                    }

                                    adapter.notifyDataSetChanged();
                                }
                            };
                    inputDialog.setInitialText(statusItem.status);
                    inputDialog.showDialog(UpdateStatusActivity.this);
                }
            });


            // After confirmation, removes the item at selectedIndex from the "status" list and
            // then clears all selection state.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    InfoDialog dialog = InfoDialog.newInstance(true);

                    dialog.setTitleRes(R.string.profile_status_delete)
                            .setFirstInfoTextRes(R.string.profile_status_delete_info)
                            .setNegativeTextRes(R.string.cancel)
                            .setPositiveTextRes(R.string.delete).positiveListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppLogger.logGestureEvent("RightButton Clicked", UpdateStatusActivity.class);

                                    JSONObject submissionElement = new JSONObject();
                                    List<JSONObject> submissionList = new LinkedList<JSONObject>();

                                    try {
                                        submissionList.add(submissionElement.put("id", ((StatusItem) adapter.getItem(selectedIndex)).id));
                                        // Setting selectedIndex to -1 hides the edit and delete
                                        // buttons on the next bind and blocks the Done button
                                        // until a row is chosen again.
                                        selectedIndex = -1;
                                        listView.clearChoices();
                                        listView.clearFocus();
                                        toolbar.setPositiveButtonEnabled(false);

                                        client.send(DataStore.AppRequestFactory.listRemove(submissionList, "status"));
                                        // Attaching the adapter again makes the ListView rebuild
                                        // its rows from scratch after the selection was cleared.
                                        listView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        // Saving 0 makes the first row the one selected on the
                                        // next open.
                                        saveSelection("Status", 0);
                                    } catch (JSONException e) {
                                        AppLogger.logError(e);
                                    }

                                }
                            };
                    dialog.showDialog(UpdateStatusActivity.this);

                }
            });

            LinearLayout busyContainer = holder.container;
            if (statusItem.showBusy) {
            }

            // Control the state of the Show Busy button
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    AppLogger.logGestureEvent("busyButton Clicked", UpdateStatusActivity.class);

                    long id = statusItem.id;
                    // For example, a row whose showBusy is true sends false.
                    boolean showBusy = !statusItem.showBusy;
                    // The busy flag can only be toggled on custom statuses. The defaults are
                    // matched here against the literal "Busy" and "Available".
                    if (!statusItem.status.equalsIgnoreCase(availableStatus) &&
                            !statusItem.status.equalsIgnoreCase(busyStatus)) {
                        JSONObject submissionElement = new JSONObject();
                        List<JSONObject> submissionList = new LinkedList<JSONObject>();

                        try {
                            submissionList.add(submissionElement.put("id", id).put("showBusy", showBusy));
                            client.send(DataStore.AppRequestFactory.listChange(submissionList, "status"));
                        } catch (JSONException e) {
                            AppLogger.logError(e);
                        }
                    }
                }
            });

        }
    }
}
