/*
 * Screen for adding a named list to the group identified by groupUri. It offers two equal ways to
 * confirm: the keyboard's Done action and the toolbar's create button. Each sends a single addList
 * request, guarded by listAdded, and then either finishes or, when started with autoStartExtra
 * set, queries the group's lists in a background task and opens the first one in
 * NewListItemActivity. titleWatcher enables the create button only while the title field is
 * non-empty.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.ListItem;
import com.welbetia.async.Task2;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.util.UiUtils;

import java.util.List;

public class NewListActivity extends GroupUriActivity {

    private EditText titleField;

    private ButtonToolbar buttonToolbar;

    public NewListActivity() {
        addLifecycleListener(new ActivityPlugin());
    }

    /**
     * Read once from the launching intent in onCreate. When true, confirming leads on to item
     * entry for a list instead of just closing.
     */
    private boolean autoStartListItem;

    /**
     * Set after the first addList send. Later confirmations skip the send and only redo the
     * auto-start or finish step, so a second tap never adds a duplicate list.
     */
    private boolean listAdded;
    /**
     * Intent extra key that callers set to true to turn on autoStartListItem.
     */
    public static String autoStartExtra = "auto_start_list_item_screen";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent thisIntent = getIntent();
        // The value defaults to false, so a plain launch just closes after creating the list.
        autoStartListItem = thisIntent.getBooleanExtra(autoStartExtra, false);
        setContentView(R.layout.activity_new_list);

        titleField = (EditText) findViewById(R.id.list_title);
        if (titleField != null) {
            titleField.addTextChangedListener(titleWatcher);
            titleField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action is consumed. An empty or blank title still returns
                    // true, so the keyboard action is absorbed without sending or finishing
                    // anything.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        final ContactStore client = Alaska.getBbidModel();
                        // The title is trimmed, so a title of only spaces counts as empty.
                        String title = titleField.getText().toString().trim();
                        if (!TextUtils.isEmpty(title)) {
                            if (!listAdded) {
                                client.send(ContactStore.GroupRequestBuilder.addList(
                                        groupUri, title));
                                listAdded = true;
                            }
                            if (autoStartListItem) {
                                // The first list returned by getLists is opened. While the query
                                // has no data, this returns false and neither opens anything nor
                                // finishes.
                                TaskRunner.run(new Task2() {
                                    @Override
                                    public boolean run()
                                            throws TaskException {
                                        boolean autoStarted = false;
                                        QueryResult queryResult = Alaska
                                                .getBbidModel().getLists(
                                                        groupUri);
                                        if (!((List) queryResult.get()).isEmpty()) {
                                            Intent i = new Intent(
                                                    NewListActivity.this,
                                                    NewListItemActivity.class);
                                            i.putExtra("listUri",
                                                    ((ListItem) ((List) queryResult.get())
                                                            .get(0)).uri);
                                            i.putExtra("groupUri", groupUri);
                                            NewListActivity.this
                                                    .startActivity(i);
                                            NewListActivity.this.finish();
                                            autoStarted = true;
                                        }
                                        return autoStarted;
                                    }
                                });
                            } else {
                                NewListActivity.this.finish();
                            }
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        // The title accepts up to 512 characters.
        MaxLengthWatcher.attachTo(titleField, 512);

        buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        buttonToolbar.setTitle(getResources().getString(
                R.string.group_add_list_title));
        buttonToolbar.setPositiveButtonLabel(getResources().getString(
                R.string.create));
        // titleWatcher enables the button on the first non-empty edit.
        buttonToolbar.setPositiveButtonEnabled(false); // Disable the save until
                                                       // they provide the
                                                       // minimum requirements
        buttonToolbar
                .setNegativeButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.logWarning(
                                "mButtonToolbar NegativeButton Clicked",
                                NewListItemActivity.class);
                        finish();
                    }
                });

        // Performs the same steps as the Done action: send once, then auto-start or finish. An
        // empty title does nothing here either.
        buttonToolbar
                .setPositiveButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.logWarning(
                                "mButtonToolbar PositiveButton Clicked",
                                NewListItemActivity.class);
                        final ContactStore client = Alaska.getBbidModel();

                        String title = titleField.getText().toString().trim();
                        if (!TextUtils.isEmpty(title)) {
                            if (!listAdded) {
                                client.send(ContactStore.GroupRequestBuilder.addList(
                                        groupUri, title));
                                listAdded = true;
                            }
                            if (autoStartListItem) {
                                // The same lookup as the Done-key path. The list opened is the
                                // first entry from getLists, which need not be the list just
                                // added.
                                TaskRunner.run(new Task2() {
                                    @Override
                                    public boolean run()
                                            throws TaskException {
                                        boolean autoStarted = false;
                                        QueryResult queryResult = Alaska
                                                .getBbidModel().getLists(
                                                        groupUri);
                                        if (!((List) queryResult.get()).isEmpty()) {
                                            Intent i = new Intent(
                                                    NewListActivity.this,
                                                    NewListItemActivity.class);
                                            i.putExtra("listUri",
                                                    ((ListItem) ((List) queryResult.get())
                                                            .get(0)).uri);
                                            i.putExtra("groupUri", groupUri);
                                            NewListActivity.this
                                                    .startActivity(i);
                                            NewListActivity.this.finish();
                                            autoStarted = true;
                                        }
                                        return autoStarted;
                                    }
                                });
                            } else {
                                NewListActivity.this.finish();
                            }
                        }
                    }
                });

        // The button toolbar is the screen's action bar, as in EditListItemActivity.
        setupToolbar(buttonToolbar);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The button is enabled exactly when UiUtils.isEmpty reports the title field as non-empty, so
     * clearing the text disables it again.
     */
    final TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            buttonToolbar.setPositiveButtonEnabled(!UiUtils
                    .isEmpty(titleField));
        }
    };

}
