/*
 * Lets the user pick contacts from a searchable list and returns their uris in insertion order.
 * Every tap updates the shared selectedUris set, which drives the contact checkboxes, a horizontal
 * strip of selected avatars, and a "selected of total" subtitle. Contacts come from the data store
 * with chatbots filtered out, then pass through a search list that the search box narrows. The
 * confirm menu item puts the uris into the result intent, logs an analytics event and finishes.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.CategoryEvents;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.AdFilter;
import com.welbetia.conversation.format.ContactSearchList;
import com.zennonix.app.PYK.ContactItem;
import com.welbetia.ui.SearchEditText;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * This activity lets the user pick contacts from their contact list; the
 * uris of the chosen contacts are returned as the result.
 */
public class SelectContactsActivity extends BaliWatchedActivity {

    /**
     * Records the confirm event when the user finishes selecting.
     */
    AnalyticsTracker eventLogger;
    @BindView(R.id.selected_contact_recyclerview)
    RecyclerView mSelectedContactRecyclerVew;

    @BindView(R.id.contact_recyclerview)
    RecyclerView mContactRecyclerView;

    @BindView(R.id.main_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.et_search_contacts)
    SearchEditText mSearchEditText;

    DataStore dataStore;
    private AdFilter<ContactItem> contactList;

    private ContactSearchList<ContactItem> searchList;

    ContactsAdapter contactAdapter;
    SelectedContactsAdapter selectedAdapter;

    /**
     * Uris of the currently selected contacts.
     */
    public LinkedHashSet<String> selectedUris = new LinkedHashSet<String>();

    /**
     * Both counts fall back to 0 when their source is null, so the subtitle can be shown before
     * the list exists; with 2 picked out of 40 contacts it is filled with 2 and 40.
     */
    final void updateSubtitle() {
        int selectedCount = this.selectedUris == null ? 0 : selectedUris.size();
        int contactCount = this.contactList == null ? 0 : contactList.size();
        mToolbar.setSubtitle(getString(R.string.select_contact_subtitle, selectedCount, contactCount));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        // Injection and view binding come first, because the toolbar title and the adapters below
        // read the fields they fill.
        getComponent3().inject(this);
        ButterKnife.bind(this);

        setToolbarTitle(mToolbar, getResources().getString(R.string.groups_members_title));

        // Preselect the contacts passed in, if any
        ArrayList<String> selectedUrisExtra = this.getIntent().getStringArrayListExtra("com.welbetia.selectedcontactsurisextra");
        // Preselected uris are added before any adapter binds, so their rows start checked.
        if (selectedUrisExtra != null) {
            this.selectedUris.addAll(selectedUrisExtra);
        }

        mSearchEditText.setListener(new SearchEditText.QueryListener() {
            @Override
            public final void onQueryChanged(String query) {
                // The query is trimmed before filtering, so " ann " and "ann" give the same
                // results.
                searchList.setQuery(query.trim());
                contactAdapter.notifyDataSetChanged();
            }
        });

        // The base contact items are wrapped in a filter that drops every CHATBOT item; the count
        // of what remains is the total in the subtitle.
        contactList = new AdFilter(dataStore.getContactItems(false)) {

            @Override
            protected final boolean accept(Object item) throws TaskException {
                ContactItem contactItem = (ContactItem) item;
                // Filtering out all chatbots from the list
                return contactItem.kind != ContactItem.Kind.CHATBOT;
            }

        };

        searchList = new ContactSearchList(contactList) {

            // The lowercased query is compared with the display name, then the nickname, then only
            // the first alias. For example, "ann" matches a display name of "Joanna". An empty
            // query leaves the answer to the superclass, which is also asked whenever none of
            // these match.
            @Override
            protected final boolean matches(Object item) {
                ContactItem contactItem = (ContactItem) item;
                Contact2 contact = contactItem.contact;
                boolean matches = false;
                String lowercaseQuery;

                String query = super.query;

                if (!TextUtils.isEmpty(query)) {
                    lowercaseQuery = query.toLowerCase();
                    if (!TextUtils.isEmpty(contact.displayName) && contact.displayName.toLowerCase().contains(lowercaseQuery)) {
                        matches = true;
                    } else if (!TextUtils.isEmpty(contact.nickname) && contact.nickname.toLowerCase().contains(lowercaseQuery)) {
                        matches = true;
                    } else if (!contact.aliases.isEmpty() && !TextUtils.isEmpty(contact.aliases.get(0)) && contact.aliases.get(0).toLowerCase().contains(lowercaseQuery)) {
                        matches = true;
                    }
                }

                return matches || super.matches(item);
            }

            @Override
            public final String getSearchText(final Object item) {
                return ((ContactItem) item).getDisplayName();
            }

        };
        // Both lists are filled from the same activity state: the main list from searchList, the
        // strip from selectedUris.
        contactAdapter = new ContactsAdapter(this, mContactRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mContactRecyclerView.setLayoutManager(linearLayoutManager);
        mContactRecyclerView.setAdapter(contactAdapter);

        selectedAdapter = new SelectedContactsAdapter(this, mSelectedContactRecyclerVew);
        // A reversed horizontal layout that stacks from the end keeps the newest selection at the
        // visible edge of the strip.
        LinearLayoutManager horizLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        horizLayoutManager.setStackFromEnd(true);
        mSelectedContactRecyclerVew.setLayoutManager(horizLayoutManager);
        mSelectedContactRecyclerVew.setAdapter(selectedAdapter);
        selectedAdapter.horizontal = true;

        // The first subtitle already counts any preselected contacts.
        updateSubtitle();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_select_contacts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.select_contacts_confirm:
                // The set is copied into an ArrayList in its insertion order for the result extra;
                // a null set is reported as cancelled.
                if (this.selectedUris != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putStringArrayListExtra("com.welbetia.selectedcontactsuris", new ArrayList<String>(this.selectedUris));
                    this.setResult(Activity.RESULT_OK, resultIntent);
                } else {
                    this.setResult(Activity.RESULT_CANCELED);
                }

                // The event is tracked whether the result was OK or cancelled.
                eventLogger.track(CategoryEvents.CATEGORIES_EDIT_MEMBER_DONE);
                this.finish();
                result = true;
                break;
        }
        // Menu items other than confirm are reported as not handled.
        return result;
    }


    final class ContactsAdapter extends BaseListAdapter {

        /**
         * Exposes the activity to view holders and click listeners, which reach the shared
         * selection through this field.
         */
        final SelectContactsActivity activity = SelectContactsActivity.this;

        ContactsAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
        }

        @Override
        public final long getItemId(int position) {
            // The id is the contact item's hash, or 0 when the position is past the end of the
            // search results.
            return getContactAt(position) == null ? 0 : getContactAt(position).hashCode();
        }

        @Override
        public final int getItemViewType(int pos) {
            return 0;
        }

        @Override
        public final BindableItem<ContactItem> createItem(int type) {
            return new ContactViewHolder(this);
        }

        @Override
        public final int getItemCount() {
            // The count always reflects the current query, so the list needs notifyDataSetChanged
            // after each query change.
            return searchList.get().size();
        }

        private ContactItem getContactAt(int pos) {
            ContactItem item = null;
            // A position beyond the search results gives null instead of an out-of-range lookup.
            if (!searchList.get().isEmpty() && pos < searchList.get().size()) {
                item = (ContactItem) searchList.get().get(pos);
            }
            return item;
        }

        @Override
        public final Object getItem(int position) {
            return getContactAt(position);
        }
    }

    /**
     * Feeds the horizontal strip of selected contacts straight from the selectedUris set, one uri
     * per item.
     */
    final class SelectedContactsAdapter extends BaseListAdapter {

        final SelectContactsActivity activity = SelectContactsActivity.this;

        /**
         * Holds the view most recently inflated by a SelectedContactViewHolder.
         */
        View itemView;

        /** Set for the strip of selected contacts, which runs across the screen. */
        boolean horizontal;


        SelectedContactsAdapter(Context context, RecyclerView recyclerView) {
            super(context, recyclerView);
        }

        @Override
        public final long getItemId(int position) {
            String uri = getSelectedUriAt(position);
            // A missing uri maps to id 0; otherwise the uri's hash is the id.
            return TextUtils.isEmpty(uri) ? 0 : uri.hashCode();
        }

        @Override
        public final int getItemViewType(int pos) {
            return 0;
        }

        @Override
        public final BindableItem<String> createItem(int type) {
            return new SelectedContactViewHolder(this);
        }

        @Override
        public final int getItemCount() {
            return selectedUris.isEmpty() ? 0 : selectedUris.size();
        }

        /**
         * A set has no index, so this walks it in insertion order; with {a, b, c}, position 1
         * gives b, and a position past the end gives null.
         */
        private String getSelectedUriAt(int pos) {
            String selected = null;
            if (!selectedUris.isEmpty()) {
                int index = 0;
                for (String uri : selectedUris) {
                    if (index == pos) {
                        selected = uri;
                        break;
                    }
                    index++;
                }
            }
            return selected;
        }

        @Override
        public final Object getItem(int position) {
            return getSelectedUriAt(position);
        }
    }

}
