/*
 * Lets the user search a directory for co-workers, pick one or more results, turn each pick into a
 * PIN and hand the picks back to the calling activity as a result. The intent extras set the mode,
 * the starting query and whether non-activated users are included. Typed queries are delayed, then
 * passed to the shared DirectorySearch. A CachedLoader builds rows from its results, merged with
 * trusted local contacts in enterprise mode, and ContactAdapter shows them sorted. The refresh
 * task redraws the status views as the search changes. Picks gather in selectedUsers until
 * resolveSelectedPins looks up missing PINs and returnSelection packs the result and finishes.
 * onResume and onPause attach and detach the lookup listener and the refresh task as a pair.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.ContactComparator;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PrefixFilter;
import com.welbetia.util.EnterpriseUser;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.directory.DirectoryUser;
import com.welbetia.util.directory.PinLookupManager;
import com.welbetia.util.directory.DirectorySearch;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Serves as the ActionCallback for its own ContextualMenuHandler, which calls back into
 * onItemClicked, populateMenu and onMenuItemClicked for the rows of the results list.
 */
public class EnterpriseContactSearchActivity extends BaseActivity implements ContextualMenuHandler.ActionCallback {

    /**
     * Each constant's label is the string a caller puts in the "search_mode" extra, and fromString
     * maps that string back to a constant.
     */
    public enum SearchMode {
        CLOUD_DS_SEARCH("CloudDS"),
        CLOUD_DS_SEARCH_MULTI_SELECT("CloudDSMultiSelect"),
        ENTERPRISE_SEARCH("Enterprise");

        /**
         * Matching is exact and case-sensitive. Null and "CloudDS" give CLOUD_DS_SEARCH, and
         * "CloudDSMultiSelect" gives the multi-select mode. Every other string falls through to
         * ENTERPRISE_SEARCH, so "Enterprise", "" and "cloudds" all land there.
         */
        public static SearchMode fromString(final String str) {
            if (str == null) {
                return CLOUD_DS_SEARCH;
            }
            else if ("CloudDS".equals(str)) {
                return CLOUD_DS_SEARCH;
            }
            else if ("CloudDSMultiSelect".equals(str)) {
                return CLOUD_DS_SEARCH_MULTI_SELECT;
            }
            else {
                return ENTERPRISE_SEARCH;
            }
        }

        private final String label;

        SearchMode(final String label) {
            this.label = label;
        }

        /**
         * Returns the label, so fromString(mode.toString()) gives back the same mode for all three
         * constants.
         */
        @Override
        public final String toString() {
            return this.label;
        }
    }

    /**
     * Stays null until onCreateOptionsMenu inflates the menu, which is why the code that reads the
     * query checks it for null first.
     */
    SearchView searchView;

    /**
     * Debounce window for typed queries. A search runs only once this many milliseconds pass
     * without another keystroke.
     */
    private final long searchDelayMillis = 1000;
    private TextView statusText;
    private View lookupView;

    private ListView resultsListView;
    private RelativeLayout resultsCountHeader;
    private TextView resultsCountText;
    private ButtonToolbar toolbar;
    private MenuItem selectAllItem;

    /**
     * Gets session lookup events only while it sits in the session's lookupListeners, which
     * happens between onResume and onPause.
     */
    private final PinLookupManager lookupService = new PinLookupManager();
    /**
     * Current picks, shared by row binding, the click and checkbox handlers, the refresh task and
     * PIN resolution. Because it is a HashSet, whether a row counts as picked depends on how
     * EnterpriseUser defines equality.
     */
    private HashSet<EnterpriseUser> selectedUsers = new HashSet<EnterpriseUser>();
    private ContextualMenuHandler<EnterpriseUser> listController;
    private SearchMode searchMode = SearchMode.CLOUD_DS_SEARCH;
    private boolean includeNonActivated;
    private ContactAdapter adapter;

    /**
     * Holds the latest results, total count and state. The loader and the refresh task both read
     * it.
     */
    DirectorySearch searchManager = new DirectorySearch();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enterprise_contact_search);

        // Parse the mode and determine what type of search to run
        final String requestedMode = getIntent().getStringExtra("search_mode");
        // A missing extra reads as null, which fromString turns into CLOUD_DS_SEARCH.
        searchMode = SearchMode.fromString(requestedMode);
        // Determine if we should include non activated users or not
        includeNonActivated = getIntent().getBooleanExtra("include_non_activated_users", false);

        // Find some views
        resultsListView = (ListView) findViewById(R.id.search_results_listView);
        // A row tap only flips the row's check box. The check box listener then does the work of
        // changing the picks.
        resultsListView.setOnItemClickListener(itemClickListener);

        // Drives the action mode over the same list and toolbar, with this activity as both
        // context and callback.
        listController = new ContextualMenuHandler<EnterpriseUser>(this, this, resultsListView, R.id.button_toolbar);

        resultsCountHeader = (RelativeLayout) findViewById(R.id.search_results_count_header);
        resultsCountText = (TextView) findViewById(R.id.search_results_number_of_matches);
        statusText = (TextView) findViewById(R.id.search_status_text);
        lookupView = findViewById(R.id.lookup);

        // Set up the button toolbar
        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        // searchView is still null here, so in enterprise mode the title comes from the
        // "search_text" extra, which may be null.
        toolbar.setTitle(getToolbarTitle());
        toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY);
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppLogger.logGestureEvent("mButtonToolbar PositiveButton Clicked", EnterpriseContactSearchActivity.class);
                // Check if we should look up PINs first
                resolveSelectedPins();
            }
        });

        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppLogger.logGestureEvent("mButtonToolbar NegativeButton Clicked", EnterpriseContactSearchActivity.class);
                UiUtils.hideKeyboard(EnterpriseContactSearchActivity.this, true);
                EnterpriseContactSearchActivity.this.setResult(Activity.RESULT_CANCELED);
                EnterpriseContactSearchActivity.this.finish();
            }
        });

        // The first flag is true here, because the display option was set to back-only just above.
        setupToolbar(toolbar, toolbar.getDisplayOption() == ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY,
                toolbar.getNegativeButtonOnClickListener());

        // Kick off the search
        final String searchText = getSearchText();
        // Enterprise mode searches at once with whatever text came in, even null. Cloud modes
        // search only with at least two characters: "ab" starts a search, while "a" or no extra
        // waits for typing.
        if (!isCloudDsSearch() || (searchText != null && searchText.length() >= 2)) {
            // searchView is only assigned in onCreateOptionsMenu, so this guard covers the case
            // where the menu does not exist yet.
            if (searchView != null) {
                searchView.clearFocus();
            }
            UiUtils.hideKeyboard(this);
            runSearch(searchText);
        }
        // Only include contact/profile items in results for enterprise search
        final boolean requiresTrustedContacts = searchMode == SearchMode.ENTERPRISE_SEARCH;
        // Populate the list adapter
        adapter = new ContactAdapter(new ContactComparator(new CachedLoader<EnterpriseUser>() {
            @Override
            protected List<EnterpriseUser> compute() throws TaskException {
                final List<EnterpriseUser> items = new ArrayList<EnterpriseUser>();
                boolean hasUnknowns = false;

                // Index the contact items by contact, so that directory results
                // can replace matching contacts
                final Hashtable<Contact2, EnterpriseUser> byContact = new Hashtable<Contact2, EnterpriseUser>();
                // Results of the directory search
                final List<DirectoryUser> objectToLoad = searchManager.getResults();

                // The prefix filter uses the text now in the SearchView, which can differ from the
                // query the search manager last ran with the delay still pending.
                if (searchView != null && searchView.getQuery().length() != 0) {
                    final PrefixFilter filter = PrefixFilter.create(searchView.getQuery().toString());

                    if (requiresTrustedContacts) {
                        // The contact list is read right away through get() on the data store's
                        // result.
                        final List<Contact2> contacts = (List<Contact2>) contactService.getContacts().get();
                        if (!contacts.isEmpty()) {
                            for (final Contact2 contact : contacts) {
                                // One contact of MAYBE trust is enough to empty the whole result
                                // below. Only YES contacts whose raw display name matches the
                                // prefix and that pass PassphraseUtil.isEligible become rows.
                                if (contact.trustState == TriState.MAYBE) {
                                    hasUnknowns = true;
                                }
                                else if (contact.trustState == TriState.YES && filter.matches(MessageFormatter.rawDisplayName(contact))) {
                                    if (PassphraseUtil.isEligible(contact)) {
                                        final EnterpriseUser item = new EnterpriseUser(contact);
                                        items.add(item);
                                        byContact.put(contact, item);
                                    }
                                }
                            }
                        }
                        // While any contact's trust is unsettled, the result is empty, including
                        // the directory rows, rather than showing a partial merge.
                        if (hasUnknowns) {
                            // show nothing while any contact's state is unknown
                            items.clear();
                            byContact.clear();
                            return items;
                        }
                    }

                    // Results with a negative regId are skipped and regId 0 is kept. For example,
                    // results with regIds -1, 0 and 7 give two rows.
                    for (final DirectoryUser user : objectToLoad) {
                        if (user.regId >= 0) {
                            if (user.contact != null) {
                                // A directory result tied to a contact already listed removes that
                                // contact's row first, so each contact shows once, as its
                                // directory entry.
                                if (byContact.get(user.contact) != null) {
                                    // remove the previously added contact
                                    items.remove(byContact.get(user.contact));
                                }
                            }
                            items.add(new EnterpriseUser(user));
                        }
                    }
                    // The map is only needed during this pass.
                    byContact.clear();
                }


                return items;
            }

        }) {
            @Override
            public int compare(final Object first, final Object second) throws TaskException {
                final EnterpriseUser firstItem = (EnterpriseUser) first;
                final EnterpriseUser secondItem = (EnterpriseUser) second;
                final String firstName = firstItem.getDisplayName();
                final String secondName = secondItem.getDisplayName();

                if (firstName == null) {
                    return secondName == null ? 0 : -1;
                }
                else if (secondName == null) {
                    return 1;
                }
                else if (firstName.equals(secondName)) {
                    return 0;
                }
                else {
                    return firstName.compareToIgnoreCase(secondName);
                }
            }
        });
        resultsListView.setAdapter(adapter);

    }

    @Override
    public final String itemKey(final Object item) {
        return "";
    }

    @Override
    public final void onItemClicked(final Object object) {
        final EnterpriseUser item = (EnterpriseUser) object;
        if (isMultiSelectSearch()) {
            // Toggle the selection of this item
            if (selectedUsers.contains(item)) {
                selectedUsers.remove(item);
            }
            else {
                selectedUsers.add(item);
            }
            adapter.notifyDataSetChanged();
            updateSelectionUi();
        }
        else if (item.getRegId() > 0) {
            selectedUsers.add(item);
            resolveSelectedPins();
        }
        else if (!TextUtils.isEmpty(item.getEmail())) {
            // Offer an e-mail invite instead
            new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog)
                    .setMessage(getString(R.string.cloud_directory_search_no_reg_id, item.getDisplayName(), item.getDisplayName()))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            // OK sends one email invite to the item's address. Cancel just closes
                            // the dialog.
                            sendInvite(item.getEmail());
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null).create().show();
        }
    }

    /**
     * True for both cloud directory modes, which decide the toolbar title, the visible search
     * field and the two-character minimum for the first search.
     */
    private boolean isCloudDsSearch() {
        return searchMode == SearchMode.CLOUD_DS_SEARCH || searchMode == SearchMode.CLOUD_DS_SEARCH_MULTI_SELECT;
    }

    /**
     * This is true for both multi-select modes, ENTERPRISE_SEARCH and
     * CLOUD_DS_SEARCH_MULTI_SELECT.
     */
    private boolean isMultiSelectSearch() {
        return searchMode == SearchMode.ENTERPRISE_SEARCH || searchMode == SearchMode.CLOUD_DS_SEARCH_MULTI_SELECT;
    }

    private static boolean isPin(final String value) {
        // Guards null before asking InviteHelper whether the value has PIN form.
        return value != null && InviteHelper.isPin(value);
    }

    /**
     * Updates the toolbar title and total check box visibility
     */
    private void updateSelectionUi() {
        // Update toolbar title
        final int count = selectedUsers.size();
        // With, say, three picks, the title is the formatted string with 3 and Done is enabled.
        // With none, the title and back-only toolbar from onCreate come back.
        if (count > 0) {
            toolbar.setTitle(MessageFormat.format(getResources().getString(R.string.select_contact_activity_title), count));
            toolbar.setPositiveButtonEnabled(true);
            toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_DONE);
        }
        else {
            toolbar.setTitle(getToolbarTitle());
            toolbar.setPositiveButtonEnabled(false);
            toolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY);
        }

        // Select-all is shown only in multi-select modes when some listed row is still unpicked.
        // This reads selectAllItem, so it needs onCreateOptionsMenu to have run first.
        if (!isMultiSelectSearch() || adapter.getCount() == 0 || selectedUsers.size() == adapter.getCount()) {
            selectAllItem.setVisible(false);
        }
        else {
            selectAllItem.setVisible(true);
        }

    }

    /**
     * Cloud modes use a fixed title. Enterprise mode shows the current query, or the "search_text"
     * extra before the search field exists.
     */
    private String getToolbarTitle() {
        if (isCloudDsSearch()) {
            return getResources().getString(R.string.cloud_directory_contact_add_coworkers);
        }
        else {
            if (searchView != null) {
                return searchView.getQuery().toString();
            }
            else {
                return getSearchText();
            }
        }
    }

    /**
     * Binds EnterpriseUser rows from the comparator's sorted result, taking each row's checked and
     * activated state from selectedUsers.
     */
    private final class ContactAdapter extends BaseListAdapter {
        /* View holder */
        final class ViewHolder {
            AvatarView avatarView;
            TextView nameText;
            TextView emailText;
            TextView infoText;
            CheckBox selectCheckBox;
        }

        private void clearSubtitle(final ViewHolder holder) {
            holder.infoText.setText("");
            holder.infoText.setVisibility(View.GONE);
        }

        /**
         * Runs on user or programmatic changes to a row's check box. It finds the row's item
         * through the check box tag, which newView sets to the row view.
         */
        private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                View parentView = (View) buttonView.getTag();
                if (parentView != null) {
                    int position = resultsListView.getPositionForView(parentView);
                    final EnterpriseUser item = (EnterpriseUser) resultsListView.getItemAtPosition(position);
                    // Don't resolve immediately, just hold until user clicks complete
                    if (isMultiSelectSearch()) {
                        if (isChecked) {
                            selectedUsers.add(item);
                        }
                        else {
                            selectedUsers.remove(item);
                        }
                    }
                    else if (isChecked) {
                        // Single select: mark that it's selected
                        selectedUsers.add(item);
                        // Just resolve the PIN right away and then return the selection
                        resolveSelectedPins();
                    }

                    parentView.setActivated(isChecked);
                    updateSelectionUi();
                }
            }

        };

        /**
         * Takes the sorted result that the loader and comparator give.
         */
        public ContactAdapter(final Result<List<EnterpriseUser>> list) {
            super(list);
        }

        @Override
        protected final Object getItemKey(final Object item) {
            return ((EnterpriseUser) item).getId();
        }

        @Override
        public final View newView(final int position, final View view, final ViewGroup viewGroup) {
            final View itemView = LayoutInflater.from(EnterpriseContactSearchActivity.this).inflate(R.layout.list_item_enterprise_user, viewGroup, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.avatarView = (AvatarView) itemView.findViewById(R.id.contact_avatar);
            viewHolder.nameText = (TextView) itemView.findViewById(R.id.contact_name);
            viewHolder.infoText = (TextView) itemView.findViewById(R.id.contact_info);
            viewHolder.emailText = (TextView) itemView.findViewById(R.id.contact_email);
            viewHolder.selectCheckBox = (CheckBox) itemView.findViewById(R.id.select_contact_checkbox);
            viewHolder.selectCheckBox.setTag(itemView);
            viewHolder.selectCheckBox.setOnCheckedChangeListener(checkChangeListener);
            itemView.setTag(viewHolder);
            return itemView;
        }

        @Override
        public final void bindView(final View view, final Object item) throws TaskException {
            final EnterpriseUser searchUser = (EnterpriseUser) item;

            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.nameText.setText(searchUser.getDisplayName());

            if (searchUser.kind == EnterpriseUser.Kind.CONTACT) {
                holder.avatarView.setContent(searchUser.contact);
                holder.emailText.setVisibility(View.GONE);
                clearSubtitle(holder);
            }
            else {
                final DirectoryUser cloudUser = searchUser.directoryUser;
                // A directory result tied to a local contact uses that contact's avatar, otherwise
                // the directory's own avatar.
                if (cloudUser.contact != null) {
                    holder.avatarView.setContent(cloudUser.contact);
                }
                else {
                    holder.avatarView.setContent(cloudUser.getAvatarContent());
                }

                // We only want to show the info for a non-bbm user
                if (StringUtils.isEmpty(cloudUser.info)) {
                    clearSubtitle(holder);
                }
                else {
                    holder.infoText.setText(cloudUser.info);
                    holder.infoText.setVisibility(View.VISIBLE);
                }

                final boolean emailIsNameFallback = searchUser.getDisplayName().equals(searchUser.getEmail());
                if (!emailIsNameFallback) {
                    holder.emailText.setText(searchUser.getEmail());
                    holder.emailText.setVisibility(View.VISIBLE);
                }
                else {
                    holder.emailText.setVisibility(View.GONE);
                }
            }

            if (isMultiSelectSearch()) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
            }
            else {
                holder.selectCheckBox.setVisibility(View.GONE);
            }

            final boolean selected = selectedUsers.contains(searchUser);
            view.setActivated(selected);
            // The listener is detached while the box is set from selectedUsers. This way, binding
            // a recycled row cannot add, remove or return a selection by firing
            // checkChangeListener.
            holder.selectCheckBox.setOnCheckedChangeListener(null);
            holder.selectCheckBox.setChecked(selected);
            holder.selectCheckBox.setOnCheckedChangeListener(checkChangeListener);
        }
    }

    /**
     * Source of the contact list for the enterprise merge, and of the session whose
     * lookupListeners gets lookupService.
     */
    final DataStore contactService = Alaska.getMainModel();
    /**
     * Bound to the main looper, so delayed searches start on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delays searching while the user types: each change replaces the pending search with a new
     * one for the latest text.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        private long lastQueryTime;
        private Runnable pendingSearch;

        @Override
        public boolean onQueryTextChange(final String query) {
            if (query.length() > 0) {
                setLookupVisible(true);
                // If we typed inside a window equal to the delay time,
                // cancel the prior query.
                if (lastQueryTime + searchDelayMillis > System.currentTimeMillis()) {
                    AppLogger.logDebug("Cancel search");
                    // remove pending callback
                    handler.removeCallbacks(pendingSearch);
                }
                lastQueryTime = System.currentTimeMillis();
                // Each runnable captures its own query, so the one that survives searches the
                // latest text.
                pendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        runSearch(query);
                    }
                };
                // create a new callback
                handler.postDelayed(pendingSearch, searchDelayMillis);
            }
            else {
                // Remove pending, don't run any searches
                handler.removeCallbacks(pendingSearch);
                // Clean up the previous search
                searchManager.clear();
                resultsCountHeader.setVisibility(View.GONE);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Returns false so the SearchView does its default action on submit. Searches come
            // only from text changes.
            return false;
        }
    };

    private void setLookupVisible(final boolean visible) {
        // The colour is resolved but not applied to the lookup view
        if (!visible) {
            getResources().getColor(R.color.tech_tip_background);
        }
        else {
            getResources().getColor(R.color.transparent);
        }
        lookupView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the lookup view. Called when a search finishes or fails, and when a PIN lookup from
     * resolveSelectedPins answers.
     */
    private void hideLookup() {
        this.lookupView.setVisibility(View.GONE);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // Rows made by newView carry a holder. Flipping its check box routes the change
            // through checkChangeListener, which updates the picks.
            final ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) view.getTag();

            if (holder != null) {
                // Toggle the checked state of this row
                final EnterpriseUser item = (EnterpriseUser) adapter.getItem(position);
                final boolean isChecked = selectedUsers.contains(item);
                holder.selectCheckBox.setChecked(!isChecked);
            }
        }
    };

    /**
     * Runs while started by onResume and until onPause stops it. It redraws the status views from
     * the search manager's state.
     */
    private BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            // Refresh the status views when the search manager's state changes
            if (searchManager != null) {
                switch (searchManager.getState()) {
                    // Shows a no-results message, or the count header with an optional "more
                    // results" banner. Either way the lookup view is hidden.
                    case 0:
                        hideLookup();
                        final List<DirectoryUser> results = searchManager.getResults();
                        final int resultsFound = results.size();
                        if (resultsFound == 0) {
                            statusText.setText(getText(R.string.in_app_search_screen_no_result));
                            statusText.setBackgroundColor(Color.TRANSPARENT);
                            statusText.setTextColor(getResources().getColor(android.R.color.secondary_text_light));
                            statusText.setVisibility(View.VISIBLE);
                            resultsCountHeader.setVisibility(View.GONE);
                        }
                        else {
                            // The banner appears when the server counts more matches than it
                            // returned. For example, a total of 120 with 50 returned shows the
                            // banner and a header for 50.
                            if (searchManager.getTotalCount() > resultsFound) {
                                statusText.setText(getText(R.string.cloud_directory_search_more_results));
                                statusText.setBackgroundColor(getResources().getColor(R.color.connection_status_background));
                                statusText.setTextColor(Color.WHITE);
                                statusText.setVisibility(View.VISIBLE);
                            }
                            else {
                                statusText.setVisibility(View.GONE);
                            }
                            resultsCountHeader.setVisibility(View.VISIBLE);
                            // The count picks the plural form and is also passed as the formatted
                            // argument.
                            final String results_string = getResources().getQuantityString(R.plurals.search_number_of_results, resultsFound, String.valueOf(resultsFound));
                            resultsCountText.setText(results_string);
                        }
                        break;
                    // Error state: hides the lookup view and shows the failure text in red. The
                    // count header is left as it was.
                    case 2:
                        hideLookup();
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setBackgroundColor(getResources().getColor(R.color.search_result_error_red));
                        statusText.setText(getString(R.string.cloud_directory_search_failed));
                        statusText.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
            }
            // Each run with picks present clears them and redraws the rows and toolbar, so picks
            // do not carry over to a refreshed result set.
            if (!selectedUsers.isEmpty()) {
                selectedUsers.clear();
                adapter.notifyDataSetChanged();
                updateSelectionUi();
            }
        }
    };

    @Override
    protected void onPause() {
        // Stop listening to the ui update stream
        searchManager.pause();
        contactService.session.lookupListeners.remove(lookupService);
        refreshTask.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the action mode handler after the base class has torn down.
        listController.release();
    }

    @Override
    protected void onResume() {
        // Start listening to the ui update stream
        searchManager.resume();
        contactService.session.lookupListeners.add(lookupService);
        refreshTask.start();
        super.onResume();
    }

    /**
     * Assigns searchView and selectAllItem, which later code depends on. The listener is attached
     * before the starting query is put into the field.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_enterprise_contact_search, menu);

        selectAllItem = menu.findItem(R.id.menu_select_all_contact);
        selectAllItem.setVisible(false);

        final MenuItem searchMenuItem = menu.findItem(R.id.menu_contact_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(getString(R.string.cloud_directory_contact_search_coworkers));
        // Allow the search to fill the screen
        searchView.setMaxWidth(Integer.MAX_VALUE);

        final String searchText = getSearchText();
        searchView.setQuery(searchText, false);

        // Show the expanded search only in CloudDS modes
        if (isCloudDsSearch()) {
            // Cloud modes show the field already expanded. Enterprise mode hides it, since its
            // query came from the intent.
            searchView.setIconified(false);
            searchMenuItem.setVisible(true);
        }
        else {
            searchMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            // Adds every listed row not yet picked and redraws after each addition. The final
            // updateSelectionUi then hides select-all, since all rows are picked.
            case R.id.menu_select_all_contact:
                // Mark each item as selected
                final ContactAdapter contactAdapter = adapter;
                final int count = contactAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (!selectedUsers.contains(contactAdapter.getItem(i))) {
                        selectedUsers.add((EnterpriseUser) contactAdapter.getItem(i));
                        contactAdapter.notifyDataSetChanged();
                    }
                }
                updateSelectionUi();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public final boolean onMenuItemClicked(final MenuItem menuItem, final ArrayList items) {
        boolean handled = false;
        if (!items.isEmpty()) {

            switch (menuItem.getItemId()) {
                case R.id.actionmode_view_profile: {
                    final EnterpriseUser item = (EnterpriseUser) items.get(0);
                    if (!StringUtils.isEmpty(item.getUserUri())) {
                        final Intent intent = new Intent(this, ViewProfileActivity.class);
                        intent.putExtra("user_uri", item.getUserUri());
                        startActivity(intent);
                    }

                    handled = true;
                    break;
                }

                case R.id.actionmode_add_contacts: {
                    for (final Object object : items) {
                        final EnterpriseUser item = (EnterpriseUser) object;

                        if (isPin(item.getInviteAddress())) {
                            InviteHelper.invitePin(this, item.getInviteAddress());
                            break;
                        }
                        else if (item.getRegId() > 0) {
                            // Kept in a field so the lookup callback can fall back to this user's
                            // email when the lookup fails.
                            pendingUser = item;
                            final List<Long> lookupUserIds = new ArrayList<Long>();
                            lookupUserIds.add(item.getRegId());
                            setLookupVisible(false);
                            lookupService.lookup(lookupUserIds, new PinLookupManager.Callback() {
                                @Override
                                public void onResult(final boolean success, final HashMap<Long, String> pins) {
                                    if (success) {
                                        for (final Map.Entry<Long, String> pin : pins.entrySet()) {
                                            final String lookedUpPin = pin.getValue();
                                            InviteHelper.invitePin(EnterpriseContactSearchActivity.this, lookedUpPin);
                                        }
                                    }
                                    else {
                                        // Fallback to using email
                                        sendInvite(pendingUser.getEmail());
                                    }
                                }

                                @Override
                                public String getName() {
                                    return "regid_to_pin_lookup";
                                }
                            });
                            break;
                        }
                        else if (!TextUtils.isEmpty(item.getEmail())) {
                            sendInvite(item.getEmail());
                            break;
                        }
                    }
                    handled = true;
                    break;
                }

            }
        }
        return handled;
    }

    @Override
    public final void populateMenu(final ActionMode mode, final Menu menu, final ArrayList items) {
        if ((items.size() > 0)) {

            // The context menu is only offered when no contact items are selected
            boolean onlyCloudUsers = true;

            for (final Object object : items) {
                if (((EnterpriseUser) object).kind == EnterpriseUser.Kind.CONTACT) {
                    onlyCloudUsers = false;
                    break;
                }
            }

            if (!onlyCloudUsers) {
                // Finish the action mode since a contact is among the selection
                listController.finishActionMode();
                return;
            }

            menu.clear();
            mode.getMenuInflater().inflate(R.menu.actionmode_cloud_directory_user, menu);
            // Single choice mode limits the action to one row, and its name becomes the header.
            listController.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listController.setHeaderTitle(((EnterpriseUser) items.get(0)).getDisplayName());

            // Find out which items we need to show
            final EnterpriseUser item = (EnterpriseUser) items.get(0);

            if (item == null) {
                setMenuItemsVisible(menu, false, false);
                return;
            }

            final String uri = item.getUserUri();
            // A user URI that maps to a YES contact shows View Profile. Any other user shows Add
            // instead.
            if (!StringUtils.isEmpty(uri) && Alaska.getMainModel().getContactState(uri) == TriState.YES) {
                setMenuItemsVisible(menu, false, true);
            }
            else {
                setMenuItemsVisible(menu, true, false);
            }
        }
    }

    /**
     * Sets visibility of the add and view-profile entries, skipping any the menu does not contain.
     */
    private static void setMenuItemsVisible(final Menu menu, final boolean shouldAdd, final boolean shouldView) {
        if (menu != null) {
            final MenuItem add = menu.findItem(R.id.actionmode_add_contacts);
            final MenuItem view = menu.findItem(R.id.actionmode_view_profile);
            if (add != null) {
                add.setVisible(shouldAdd);
            }
            if (view != null) {
                view.setVisible(shouldView);
            }
        }
    }

    /**
     * Last user sent to a regId lookup from the add-contacts action, read by that lookup's failure
     * branch.
     */
    EnterpriseUser pendingUser;

    private String getSearchText() {
        // Starting query from the intent, or null when the caller gave none.
        return getIntent().getStringExtra("search_text");
    }

    private void runSearch(final String query) {
        // Every search carries the non-activated-users flag taken from the intent in onCreate.
        searchManager.search(query, includeNonActivated);
    }

    public final void sendInvite(final String email) {
        // Wraps one address in the array that InviteHelper.inviteEmails takes.
        InviteHelper.inviteEmails(this, new String[] {
                email
        });
    }

    /**
     * Looks up PINs for the selected directory users, then returns the selection
     */
    final void resolveSelectedPins() {
        // Collects the regIds of picked directory users whose PIN field is not yet a valid PIN.
        // Contact picks are not looked up.
        final Iterator<EnterpriseUser> itr = selectedUsers.iterator();
        final List<Long> lookupUserIds = new ArrayList<Long>();
        while (itr.hasNext()) {
            final EnterpriseUser item = itr.next();
            // Only lookup contacts without PINs
            if (item.kind == EnterpriseUser.Kind.DIRECTORY) {
                final DirectoryUser cloudUser = item.directoryUser;
                // If we have a PIN then we can use that
                if (!isPin(cloudUser.pin)) {
                    lookupUserIds.add(cloudUser.regId);
                }
            }
        }
        // With nothing to look up, the selection is returned at once, without waiting on the
        // lookup service.
        if (lookupUserIds.size() > 0) {
            lookupService.lookup(lookupUserIds, new PinLookupManager.Callback() {
                @Override
                public void onResult(final boolean success, final HashMap<Long, String> pins) {
                    hideLookup();
                    // A successful lookup fills in PINs only for users still lacking one whose
                    // regId came back in the map.
                    if (success) {
                        // Back populate the asynced pins
                        for (final EnterpriseUser item : selectedUsers) {
                            if (item.kind == EnterpriseUser.Kind.DIRECTORY) {
                                final DirectoryUser cloudUser = item.directoryUser;
                                if (!isPin(cloudUser.pin) && pins.containsKey(cloudUser.regId)) {
                                    cloudUser.pin = pins.get(cloudUser.regId);
                                }
                            }
                        }
                    }
                    // A pick counts as failed when its invite address is still not a PIN after the
                    // lookup, whether or not the lookup succeeded.
                    final List<String> lookupFailedNames = new ArrayList<String>();
                    // Obtain the failed Names
                    for (final EnterpriseUser selectedUser : selectedUsers) {
                        if (!isPin(selectedUser.getInviteAddress())) {
                            lookupFailedNames.add(selectedUser.getDisplayName());
                        }
                    }
                    final int numLookupFailures = lookupFailedNames.size();
                    if (numLookupFailures == 0) {
                        returnSelection();
                    }
                    else if (isMultiSelectSearch()) {
                        final String names = TextUtils.join("\n", lookupFailedNames);
                        String message = "";
                        // One failure names that user. With more failures, the message depends on
                        // whether at least one pick did get a PIN. For example, 2 of 5 failing
                        // gives the multiple message and 3 of 3 gives the all-failed one.
                        if (numLookupFailures == 1) {
                            message = getResources().getString(R.string.enterprise_user_search_single_pin_lookup_failed, names);
                        }
                        else {
                            boolean invitesMade = false;
                            for (final EnterpriseUser selectedUser : selectedUsers) {
                                if (isPin(selectedUser.getInviteAddress())) {
                                    invitesMade = true;
                                    break;
                                }
                            }

                            if (invitesMade) {
                                message = getResources().getString(R.string.enterprise_user_search_multiple_pin_lookup_failed);
                            }
                            else {
                                message = getResources().getString(R.string.enterprise_user_search_all_pin_lookup_failed);
                            }
                        }

                        final AlertDialog.Builder builder = new AlertDialog.Builder(EnterpriseContactSearchActivity.this, R.style.BBMAppTheme_dialog);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // Confirming returns the selection anyway. returnSelection leaves
                                // out directory users without a PIN.
                                returnSelection();
                            }
                        });
                        builder.create().show();
                    }
                    else {
                        // In single-select mode, a failed lookup keeps the activity open, shows an
                        // error and clears the pick so the user can choose again.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(EnterpriseContactSearchActivity.this, R.style.BBMAppTheme_dialog);
                        builder.setMessage(R.string.cloud_directory_contact_chat_failed);
                        builder.setPositiveButton(R.string.button_ok, null);
                        builder.create().show();
                        selectedUsers.clear();
                    }
                }

                @Override
                public String getName() {
                    return "regid_to_pin_lookup";
                }
            });
        }
        else {
            returnSelection();
        }
    }

    /**
     * Returns the selected contacts to the caller
     */
    final void returnSelection() {
        // Directory picks with a PIN are sent as a JSON array string and contact picks with a
        // non-empty pin as a string list. Picks meeting neither test are left out.
        final ArrayList<String> userPins = new ArrayList<String>();
        final JSONArray cloudDsUsers = new JSONArray();
        for (final EnterpriseUser item : selectedUsers) {
            if (item.kind == EnterpriseUser.Kind.DIRECTORY && isPin(item.getInviteAddress())) {
                cloudDsUsers.put(item.directoryUser.toJson());
            }
            else if (item.kind == EnterpriseUser.Kind.CONTACT && !StringUtils.isEmpty(item.contact.pin)) {
                userPins.add(item.contact.pin);
            }
        }
        final Intent intent = new Intent();
        // Both extras are always set, even when empty, and the result is RESULT_OK whatever the
        // picks hold.
        intent.putExtra("com.welbetia.selectedCloudDSUsers", cloudDsUsers.toString());
        intent.putStringArrayListExtra("com.welbetia.selectedContacts", userPins);
        setResult(RESULT_OK, intent);
        finish();
    }
}
