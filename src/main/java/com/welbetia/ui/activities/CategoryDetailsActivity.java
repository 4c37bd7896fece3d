/*
 * Screen for creating a new contact category or editing an existing one. Whether the intent
 * carries a category id picks the mode. The set of member URIs drives an anonymous CachedLoader,
 * which builds the sorted list of contacts that MemberAdapter shows; after each change to
 * membership the loader is invalidated so the list is rebuilt. Changes come from the contact
 * picker's result or from action-mode removal, and both go through setMemberIds, which records
 * dropped URIs in removedIds. In edit mode, pressing back sends rename and move requests to the
 * repository. In add mode, the confirm menu item creates the category on a background task after
 * checking for a duplicate name.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.CategoryEvents;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.Category;
import com.welbetia.model.CategoryMember;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.adapters.SelectableAdapter;
import com.welbetia.util.AddCategoryDialog;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDetailsActivity extends BaliWatchedActivity {
    /**
     * Contact URIs now in the category, in insertion order. setMemberIds swaps in a whole new set,
     * while the loader only adds to it when merging repository members.
     */
    public LinkedHashSet<String> memberIds = new LinkedHashSet<>();
    /**
     * URIs dropped during this session. On back in edit mode they are moved to the default
     * category, and the loader skips them so a rebuild does not bring them back.
     */
    public LinkedHashSet<String> removedIds = new LinkedHashSet<>();
    /**
     * -1 marks add mode; any other value is the id of the category being edited.
     */
    public long categoryId = -1;
    /**
     * Name read from the repository in edit mode. onBackPressed compares it with the edited text
     * to decide whether to send a rename; it stays null in add mode.
     */
    public String originalName;

    @Inject
    DataStore repository;

    @Inject
    AnalyticsTracker tracker;

    @BindView(R.id.main_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.category_member_title)
    TextView mMembersTitle;

    @BindView(R.id.category_name)
    EditText mCategoryName;

    @BindView(R.id.text_input_layout)
    TextInputLayout mTextInputLayout;

    @BindView(R.id.category_member_list)
    RecyclerView mRecyclerView;

    MemberAdapter adapter;
    /**
     * The adapter reads both its count and its items from this loader, so every membership change
     * must call invalidate() before the list is shown again.
     */
    public CachedLoader<Contact2> memberLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_details);
        // Injection and binding must run before the loader or menu handlers touch repository,
        // tracker or the bound views.
        getComponent3().inject(this);
        ButterKnife.bind(this);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            categoryId = extra.getLong("categoryDetailsActivity_category_id");
        }
        memberLoader = new CachedLoader<Contact2>() {
            @Override
            protected List<Contact2> compute() throws TaskException {
                // The repository is read only in edit mode; in add mode the list comes only from
                // URIs the user picked.
                if (categoryId != -1) {
                    String categoryIdString = String.valueOf(categoryId);
                    Category category = repository.getCategory(categoryIdString);
                    // An unknown or missing category gives an empty list, and the member-count
                    // title is not updated on this path.
                    if (category.exists != TriState.YES) {
                        return Collections.emptyList();
                    }

                    String name = category.name;
                    // Turning hint animation off around setText stops the floating label from
                    // animating when the field is filled in code rather than by typing.
                    mTextInputLayout.setHintAnimationEnabled(false);
                    mCategoryName.setText(name);
                    mTextInputLayout.setHintAnimationEnabled(true);
                    originalName = name;

                    // Repository members are merged into memberIds, and those removed this session
                    // are skipped. The set ignores duplicates, so repeated rebuilds do not grow
                    // it.
                    for(CategoryMember member : repository.getCategoryMembers(categoryIdString).get()) {
                        if (member.exists == TriState.YES && !memberIds.contains(member.contactUri)
                                && !removedIds.contains(member.contactUri)) {
                            memberIds.add(member.contactUri);
                        }
                    }
                }
                // The count shown is memberIds.size(), taken before contacts that do not exist yet
                // are filtered out, so it can be higher than the number of rows.
                if (mMembersTitle != null) {
                    mMembersTitle.setText(getResources().getString(R.string.category_members_number, memberIds.size()));
                }
                if (memberIds.isEmpty()) {
                    return Collections.emptyList();
                }
                List<Contact2> filteredMembers = new ArrayList<>();
                for (String id : memberIds) {
                    // Empty URIs are skipped, and removedIds is checked again so the list never
                    // shows a contact the user just dropped.
                    if (!TextUtils.isEmpty(id)) {
                        Contact2 contact2 = repository.getContact(id);
                        if (contact2.exists == TriState.YES && !removedIds.contains(id)) {
                            filteredMembers.add(contact2);
                        }
                    }
                }

                // The sort by display name ignores case, so "alice" comes before "Bob", while a
                // case-sensitive compare would put "Bob" first.
                Collections.sort(filteredMembers, new Comparator<Contact2>() {
                    @Override
                    public int compare(final Contact2 m1, final Contact2 m2) {
                        return MessageFormatter.rawDisplayName(m1).compareToIgnoreCase(MessageFormatter.rawDisplayName(m2));
                    }
                });

                return filteredMembers;
            }
        };

        // The toolbar title follows the mode fixed above: add when no id came in, edit otherwise.
        if (categoryId == -1) {
            String adddToolbarTitle = getString(R.string.category_add_screen_title);
            setToolbarTitle(mToolbar, adddToolbarTitle);
        } else {
            String toolbarTitle = getString(R.string.category_edit_screen_title);
            setToolbarTitle(mToolbar, toolbarTitle);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The adapter gets no list of its own; it reads everything through memberLoader.
        adapter = new MemberAdapter(this, mRecyclerView);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void onEditMembersClicked(View view) {
        // Any selection is ended before the picker opens, since the membership, and with it the
        // row positions, may change when the picker returns.
        adapter.finishActionMode();
        adapter.clearSelection();
        if (this != null && !isFinishing()) {
            Intent intent = new Intent(this, SelectContactsActivity.class);
            if (!memberIds.isEmpty()) {
                // The current members are passed so the picker can preselect them; the extra is
                // left out when there are none.
                intent.putExtra("com.welbetia.selectedcontactsurisextra", new ArrayList<>(memberIds));
            }
            tracker.track(CategoryEvents.CATEGORIES_ADD_MEMBER_NEXT);
            // Request code 100 is the one onActivityResult checks for.
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's result replaces the whole membership, so contacts unticked in the picker
        // end up in removedIds through setMemberIds.
        if (resultCode == RESULT_OK && requestCode == 100 && data.hasExtra("com.welbetia.selectedcontactsuris")) {
            ArrayList<String> ids = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
            setMemberIds(new LinkedHashSet<>(ids));
            memberLoader.invalidate();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // The typed name is trimmed, so a name with only surrounding spaces added still counts as
        // unchanged.
        String name = mCategoryName.getText().toString().trim();
        // In add mode, back just leaves without saving; only the confirm menu item creates a
        // category.
        if (categoryId != -1) {
            try {
                // A rename is sent only when the name is non-empty, differs from originalName and
                // passes AddCategoryDialog's name check.
                if (!TextUtils.isEmpty(name) && !name.equals(originalName) && !AddCategoryDialog.isInvalidName(name)) {
                    JSONObject localJSONObject = new JSONObject();
                    List<JSONObject> localLinkedList = new LinkedList<>();
                    localLinkedList.add(localJSONObject.put("name", name).put("id", categoryId));
                    repository.send(DataStore.Requests.listChange(localLinkedList, "category"));
                }
                // Both moves are sent on every back press in edit mode, even when the membership
                // is unchanged. Removed members go to the id stored under the global
                // "defaultCategory", and optInt gives 0 if "value" is absent.
                repository.send(DataStore.Requests.moveToCategory(new ArrayList<>(memberIds), categoryId));
                long newId = repository.getGlobal("defaultCategory").data.optInt("value");
                repository.send(DataStore.Requests.moveToCategory(new ArrayList<>(removedIds), newId));
            } catch (JSONException e) {
                AppLogger.logError(e, "Change category info error.");
            }
        }
        super.onBackPressed();
    }

    // Members dropped from the selection are remembered so they can be moved back to the default category.
    public void setMemberIds(LinkedHashSet<String> ids) {
        for (String id : memberIds) {
            if (!ids.contains(id)) {
                removedIds.add(id);
            }
        }
        for (String id : ids) {
            if (removedIds.contains(id)) {
                removedIds.remove(id);
            }
        }
        memberIds = ids;
        // Invalidation forces the next loader read to rebuild the contact list from the new set.
        memberLoader.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the count shown on return from the picker, using the loader's own size.
        mMembersTitle.setText(getResources().getString(R.string.category_members_number, memberLoader.size()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The confirm action appears only in add mode; edit mode saves on back instead.
        if (categoryId == -1) {
            getMenuInflater().inflate(R.menu.menu_category_details, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.category_details_confirm:
                final String name = mCategoryName.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    // Runs the duplicate check and the creation as a task through TaskRunner, so
                    // the repository reads are not done inline in the menu handler.
                    TaskRunner.run(new Task2() {
                        @Override
                        public boolean run() throws TaskException {
                            // if the repo isn't loaded, don't bother warning about duplicate names
                            final Collection<Category> existingCategories = repository.getList(DataStore.ListType.CATEGORY).get();
                            for (Category existingCategory : existingCategories) {
                                // If any category is still MAYBE, the task returns false and
                                // creates nothing.
                                if (existingCategory.exists == TriState.MAYBE) {
                                    return false;
                                }
                                // Names match ignoring case after trimming, so "work" is a
                                // duplicate of an existing " Work ". A toast is shown and the
                                // screen stays open.
                                if (name.equalsIgnoreCase(MessageFormatter.categoryName(existingCategory).trim())) {
                                    UiUtils.showToast(CategoryDetailsActivity.this, getString(R.string.contact_add_category_already_exists));
                                    return true;
                                }
                            }

                            // This local categoryId hides the field, which stays -1; the new id is
                            // used only for the two requests below.
                            long categoryId = AddCategoryDialog.generateId();
                            JSONObject jsonObject = new JSONObject();
                            List<JSONObject> followedPins = new LinkedList<>();
                            try {
                                // The new category is marked deletable. Members are moved only
                                // after the listAdd request has been sent.
                                followedPins.add(jsonObject.put("name", name).put("canDelete", true).put("id", categoryId));
                                repository.send(DataStore.Requests.listAdd(followedPins, "category"));
                                repository.send(DataStore.Requests.moveToCategory(new ArrayList<>(memberIds), categoryId));
                            } catch (JSONException e) {
                                AppLogger.logError(e, "add new category error");
                            }
                            // The screen finishes even if building the JSON threw, and in that
                            // case nothing is sent.
                            finish();
                            return true;
                        }
                    });
                } else {
                    // An empty name leaves the screen open, and the item is reported as unhandled.
                    return false;
                }
                break;
            default:
        }
        return true;
    }

    /**
     * A single-view-type list whose rows come straight from memberLoader by position; selection
     * and action-mode state live in SelectableAdapter.
     */
    final class MemberAdapter extends SelectableAdapter<Contact2> {
        @Override
        public Contact2 getItem(int position) {
            return getMember(position);
        }

        public MemberAdapter(final Context context, RecyclerView view) {
            super(context, view);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public BindableItem<Contact2> createItem(final int viewType) {
            return new MemberViewHolder();
        }

        @Override
        public long getItemId(final int position) {
            Contact2 item = getMember(position);
            // The row id is the contact's hashCode; an out-of-range position gives 0.
            return item != null ? item.hashCode() : 0L;
        }

        @Override
        public int getItemCount() {
            return memberLoader.get().isEmpty() ? 0 : memberLoader.get().size();
        }

        private Contact2 getMember(final int position) {
            // Returns null when the loader is missing, the list is empty or the position is past
            // the end, and bind accepts a null contact.
            return memberLoader == null || getItemCount() == 0 || position >=
                    getItemCount() ? null : memberLoader.get().get(position);
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_category_details_action_mode, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            clearSelection();
            // Clearing actionMode lets a later selection start a new action mode.
            this.actionMode = null;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.actionmode_menu_category_delete:
                    if (adapter != null) {
                        // In edit mode, selecting every row offers to delete the whole category
                        // rather than empty it. Confirming deletes it and closes the screen.
                        if(adapter.getSelectedCount() == adapter.getItemCount() && categoryId != -1){
                            AlertDialog.Builder builder = new AlertDialog.Builder(CategoryDetailsActivity.this,R.style.BBMAppTheme_dialog);
                            builder.setTitle(R.string.remove_category_all_members_dialog_title)
                                    .setMessage(R.string.remove_category_all_members_dialog_msg)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.confirm_remove_category_all_members, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if(categoryId != -1) {
                                                AddCategoryDialog.deleteCategory(categoryId);
                                                tracker.track(CategoryEvents.CATEGORIES_REMOVE_MEMBER);
                                                finish();
                                            }
                                        }
                                    }).create();
                            builder.create().show();
                        } else if (adapter != null && adapter.getSelectedCount() > 0) {
                            final int count = adapter.getSelectedCount();
                            String msg;
                            // With one selection the message names the contact; otherwise the
                            // count fills both the plural choice and the text.
                            if (count == 1) {
                                msg = getResources().getQuantityString(R.plurals.remove_category_members_dialog_msg,
                                        count, adapter.getSelectedItems().get(0).name);
                            } else {
                                msg = getResources().getQuantityString(R.plurals.remove_category_members_dialog_msg,
                                        count, count);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(CategoryDetailsActivity.this,R.style.BBMAppTheme_dialog);
                            builder.setTitle(R.string.remove_category_member_dialog_title).setMessage(msg).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (adapter != null) {
                                        // The new set is memberIds minus the selected URIs and
                                        // minus removedIds. Example: memberIds {a,b,c} with b
                                        // selected gives {a,c}, and setMemberIds then records b in
                                        // removedIds.
                                        List<Contact2> members = adapter.getSelectedItems();
                                        ArrayList<String> memberIdList = new ArrayList<>();
                                        for (Contact2 contact2 : members) {
                                            memberIdList.add(contact2.uri);
                                        }
                                        ArrayList<String> updatedIds = new ArrayList<>();
                                        for (String id : memberIds) {
                                            if (!memberIdList.contains(id) && !removedIds.contains(id)) {
                                                updatedIds.add(id);
                                            }
                                        }
                                        setMemberIds(new LinkedHashSet<>(updatedIds));
                                        // The list is refreshed before the selection is cleared
                                        // and the action mode ended, because the selected rows no
                                        // longer exist.
                                        adapter.notifyDataSetChanged();
                                        adapter.clearSelection();
                                        adapter.finishActionMode();
                                        tracker.track(CategoryEvents.CATEGORIES_REMOVE_MEMBER);
                                    }
                                }
                            }).create();
                            builder.create().show();
                        }
                    }
                    break;
                default:
                    break;
            }
            // The superclass is still called for every item, including delete, so its own handling
            // runs too.
            return super.onActionItemClicked(actionMode, item);
        }

        final class MemberViewHolder extends SelectableItem {
            AvatarView avatar;
            InlineImageTextView name;

            MemberViewHolder() {
                super();
            }

            @Override
            public View createView(final LayoutInflater inflater, final ViewGroup viewGroup) {
                // The child views are looked up before super.createView, which gets the same
                // inflated view.
                view = inflater.inflate(R.layout.item_category_member, viewGroup, false);
                avatar = (AvatarView) view.findViewById(R.id.member_avatar);
                name = (InlineImageTextView) view.findViewById(R.id.member_name);
                super.createView(inflater, viewGroup);
                return view;
            }

            @Override
            public void recycle() {
                // Clears the avatar and name so a reused row does not show the previous contact.
                avatar.clear();
                name.setText(null);
            }

            @Override
            public void bind(final Contact2 o, final int relativePosition) throws TaskException {
                Contact2 cp = (Contact2) o;
                // super.bind runs first so the selection state is set even when the contact is
                // null; in that case the cleared views stay empty.
                super.bind(cp, relativePosition);
                if (cp != null) {
                    avatar.setContent(cp);
                    name.setText(MessageFormatter.rawDisplayName(cp));
                }
            }
        }
    }
}
