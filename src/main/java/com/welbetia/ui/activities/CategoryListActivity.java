/*
 * Shows the user's contact categories as a selectable list, where a row opens that category's
 * details, a button adds a new one, and an action mode deletes the selected ones. A cached loader
 * builds one row per existing category, leaving out the stored default category, with a
 * comma-joined label of member contact names. A background task is started on resume and stopped
 * on pause. Once the categories have loaded, it switches between the empty view and the list and
 * tells the adapter to redraw. The adapter reads its rows from that same loader list, and
 * deletions remove items from that list directly.
 */
package com.welbetia.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.CategoryEvents;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.Category;
import com.welbetia.model.CategoryMember;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.adapters.SelectableAdapter;
import com.welbetia.ui.model.PendingItem;
import com.welbetia.ui.views.BadgeTextView;
import com.welbetia.util.CategoryHelper;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.List;

public class CategoryListActivity extends BaliWatchedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // categoryStore is never assigned in this class, so the injection call has to run before
        // the next line reads categories from it.
        getComponent3().inject(this);
        categories = categoryStore.getCategories(DataStore.CategoryListMode.DEFAULT);
        setContentView(R.layout.activity_contacts_category_list);
        // Binding has to follow setContentView so that the toolbar and empty view exist; mToolbar
        // is used on the very next line.
        ButterKnife.bind(this);
        setToolbarTitle(mToolbar, getResources().getString(R.string.title_categories));
        categoriesList = (RecyclerView) findViewById(R.id.categories_list);
        adapter = new CategoryAdapter(this,categoriesList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        categoriesList.setLayoutManager(layoutManager);
        categoriesList.setAdapter(adapter);
        categoriesList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @BindView(R.id.main_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.category_empty_view)
    View mEmptyView;

    /**
     * Builds the rows: each category marked as existing, other than the default one, becomes one
     * PendingItem carrying the category, a label of member names and a member count.
     */
    CachedLoader<PendingItem> categoryLoader = new CachedLoader<PendingItem>() {
        @Override
        protected final List<PendingItem> compute() throws TaskException {

            List<PendingItem> pendingItemList = new ArrayList<>();

            // The default id comes from the JSON "value" field of a stored global. optInt gives 0
            // when that field is missing, and a 0 id lets every existing category pass the filter
            // below.
            long defaultCategoryId = categoryStore.getGlobal("defaultCategory").json.optInt("value");
            AppLogger.logDebug("Default Category id: %s", defaultCategoryId);
            for (Category category : categories.get()) {
                if (category.exists == TriState.YES && (defaultCategoryId == 0 || defaultCategoryId != category.id)) {
                    List<CategoryMember> members = categoryStore.getCategoryMembers(String.valueOf(category.id)).get();

                    List<String> pins = new ArrayList<String>();
                    StringBuilder label = new StringBuilder();

                    // Only members marked as existing supply pins for the label, but the row count
                    // below uses the size of the full member list.
                    for (CategoryMember member : members) {
                        if (member.exists == TriState.YES) {
                            pins.add(member.pin);
                        }
                    }

                    for (int i = 0; i < pins.size(); i++) {
                        String pin = pins.get(i);
                        if (!TextUtils.isEmpty(pin)) {
                            // Empty pins, contacts that are not found, and contacts not marked as
                            // existing are skipped without any separator being added.
                            Contact2 contact2 = Alaska.getMainModel().getContact(pin);
                            if (contact2 != null && contact2.exists == TriState.YES) {
                                String displayName = MessageFormatter.displayName(contact2);
                                // Separate names only once something has been written
                                if (label.length() > 0 && !TextUtils.isEmpty(displayName)) {
                                    label.append(", ");
                                }
                                label.append(displayName);
                                // The length check runs after appending, so a label can end up
                                // past 100 characters. For example, a 95-character label plus ", "
                                // and "Margaret" reaches 105, and then the loop stops.
                                if (label.length() > 100) {
                                    break;
                                }
                            }
                        }
                    }

                    // For example, three members of which one is not marked existing give a count
                    // of 3, but a label built from at most two names.
                    pendingItemList.add(new PendingItem(category, label.toString(), members.size()));
                }
            }
            return pendingItemList;
        }
    };

    QueryResult<Category> categories;
    private RecyclerView categoriesList;
    private BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            // While the category query is still pending nothing is touched, so the previous
            // visibility and adapter contents stay on screen.
            if (!categories.isPending()) {
                if (categoryLoader.get().isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    categoriesList.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    categoriesList.setVisibility(View.VISIBLE);
                }
                // The notify follows the visibility switch, so the adapter redraws from the
                // loader's current list in both the empty and non-empty cases.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        refreshTask.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshTask.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delete confirmation checks categoryLoader for null, so a late click after
        // destruction deletes nothing.
        refreshTask = null;
        categoryLoader.dispose();
        categoryLoader = null;
    }

    /**
     * Opens the details screen without a category id extra, unlike a row click, which passes the
     * row's key.
     */
    public void onAddCategoryFabClicked(View view) {
        final Intent intent = new Intent(this, CategoryDetailsActivity.class);
        analytics.track(CategoryEvents.CATEGORIES_ADD_CATEGORY);
        startActivity(intent);
    }

    /**
     * Adapter for category list.
     */
    final class CategoryAdapter extends SelectableAdapter {

        CategoryAdapter(final Context fContext, RecyclerView recyclerView) {
            super(fContext, recyclerView);
        }

        @Override
        protected final void onItemClick(final Object fItem) {
            final PendingItem pendingItem = (PendingItem) fItem;
            // getItem returns null while categories are loading or the position is out of range,
            // so a null item is ignored.
            if (pendingItem != null) {
                final Intent intent = new Intent(CategoryListActivity.this, CategoryDetailsActivity.class);
                intent.putExtra("categoryDetailsActivity_category_id", pendingItem.key);
                analytics.track(CategoryEvents.CATEGORIES_LIST);
                startActivity(intent);
            }
        }

        @Override
        public final Object getItem(int fPosition) {
            return getCategoryAt(fPosition);
        }

        @Override
        public final boolean onCreateActionMode(ActionMode fMode, Menu fMenu) {
            fMode.getMenuInflater().inflate(R.menu.menu_category_list_activity, fMenu);
            return true;
        }

        @Override
        public final boolean onActionItemClicked(final ActionMode fMode, final MenuItem item) {
            switch(item.getItemId()) {
                case R.id.actionmode_menu_category_delete:
                    final CategoryListActivity activity = CategoryListActivity.this;
                    if (activity.adapter != null) {
                        final List<PendingItem> pendingItems = activity.adapter.getSelectedItems();
                        // With no selection, no dialog is shown.
                        if (pendingItems.size() > 0) {
                            String message;
                            // A single selection fills the plural message with that category's
                            // title; otherwise it gets the number selected, so three items give
                            // quantity 3 and the argument 3.
                            if (pendingItems.size() == 1) {
                                message = activity.getResources().getQuantityString(R.plurals.delete_category_dialog_msg, pendingItems.size(), pendingItems.get(0).title);
                            } else {
                                message = activity.getResources().getQuantityString(R.plurals.delete_category_dialog_msg, pendingItems.size(), pendingItems.size());
                            }

                            // Because the dialog is not cancelable, only its buttons close it;
                            // Cancel closes it with no change.
                            new AlertDialog.Builder(activity, R.style.BBMAppTheme_dialog)
                                    .setTitle(R.string.delete_category_dialog_title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(final DialogInterface di, final int which) {
                                                    if (activity.adapter != null && pendingItems != null) {
                                                        for (PendingItem pItem : pendingItems) {
                                                            // Each item is deleted through CategoryHelper and
                                                            // removed from the loader's list. If an item or its
                                                            // source is null, or the loader is gone, the handler
                                                            // returns at once: items already handled stay
                                                            // deleted, but the adapter is not refreshed and the
                                                            // action mode stays open.
                                                            if (pItem != null && pItem.source != null && activity.categoryLoader != null) {
                                                                CategoryHelper.deleteCategory(pItem.source);
                                                                activity.categoryLoader.get().remove(pItem);
                                                            } else {
                                                                return;
                                                            }
                                                        }
                                                        // These steps run only after every selected item has
                                                        // been handled.
                                                        activity.adapter.notifyDataSetChanged();
                                                        activity.adapter.clearSelection();
                                                        activity.adapter.finishActionMode();
                                                        activity.analytics.track(CategoryEvents.CATEGORIES_DELETE_CATEGORY);
                                                    }
                                                }
                                            }
                                    )
                                    .setNegativeButton(R.string.cancel, null)
                                    .setCancelable(false).show();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every menu item, delete included, is passed on to the superclass. The dialog does
            // not block, so this call runs before the user confirms.
            return super.onActionItemClicked(fMode, item);
        }

        @Override
        public final void onDestroyActionMode(ActionMode fMode) {
            // The selection is cleared before the superclass tears down the action mode.
            clearSelection();
            super.onDestroyActionMode(fMode);
        }

        private PendingItem getCategoryAt(int position) {
            // Returns null when categories are absent or still loading, or when the position falls
            // outside the loader's size.
            if (categories == null || categories.isPending() || position >= categoryLoader.size() || position < 0) {
                return null;
            }
            return categoryLoader.getItem(position);
        }

        @Override
        public final long getItemId(final int position) {
            final PendingItem item = getCategoryAt(position);
            if (item != null) {
                // The row id is the item's hashCode; a position with no item gets 0.
                return item.hashCode();
            }
            return 0;
        }

        @Override
        public final int getItemCount() {
            // Reports 0 rows while categories are absent or loading, in line with getCategoryAt.
            if (categories != null && !categories.isPending()) {
                return categoryLoader.get().size();
            }
            return 0;
        }

        @Override
        public final BindableItem<PendingItem> createItem(int fViewType) {
            return new CategoryViewHolder();
        }

        @Override
        public final int getItemViewType(int position) {
            return 0;
        }

        final class CategoryViewHolder extends SelectableAdapter<PendingItem>.SelectableItem {
            private TextView nameView;
            private BadgeTextView countView;
            private InlineImageTextView contactView;

            @Override
            public final void bind(PendingItem fObject, int position) throws TaskException {
                final PendingItem item = (PendingItem) fObject;
                super.bind(item, position);
                if (item != null) {
                    nameView.setText(item.title);
                    // The member count is shown as its plain decimal text.
                    countView.setText(String.valueOf(item.count));
                    contactView.setText(item.label);
                }
            }

            @Override
            public final void clear() {
                // Resets all three texts so a reused row shows nothing stale.
                nameView.setText("");
                countView.setText("");
                contactView.setText("");
            }

            @Override
            public final View createView(LayoutInflater fLayoutInflater, ViewGroup fViewGroup) {
                // Inflated without attaching to the parent; rootView and the child views are set
                // before the superclass's createView runs.
                rootView = fLayoutInflater.inflate(R.layout.item_contacts_category, fViewGroup, false);
                nameView = (TextView) rootView.findViewById(R.id.category_name);
                countView = (BadgeTextView) rootView.findViewById(R.id.category_num);
                contactView = (InlineImageTextView) rootView.findViewById(R.id.category_contact);
                super.createView(fLayoutInflater, fViewGroup);
                return rootView;
            }
        }
    }

    CategoryAdapter adapter;

    AnalyticsTracker analytics;

    DataStore categoryStore;
}
