/*
 * Lists the stored categories and, when one is picked, sends the data store a request to add the
 * carried contact uris to it, then closes. The uris come from the launching intent or from saved
 * state, and onSaveInstanceState writes them back under the same key. The menu can create a new
 * category through a dialog, which sends the same request with the new id. The list adapter counts
 * each category's members and marks the category that already holds every selected contact as
 * current.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.Category;
import com.welbetia.model.CategoryMember;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.AddCategoryDialog;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This activity allows the user to choose a new category to move one or more
 * contacts into.
 */
public class SelectCategoryActivity extends BaseActivity {

    /**
     * Fetched once when the class loads and shared by all instances and the adapter.
     */
    private static final DataStore dataStore = Alaska.getMainModel();

    /**
     * Used to pass in the given set of contacts to move into the new category.
     */
    private ArrayList<String> selectedUris = null;

    /**
     * The row position indexes the adapter, so the clicked Category's id becomes the target;
     * finish() closes the screen right after the request is sent.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final Category item = (Category) adapter.getItem(position);
            dataStore.send(DataStore.AppRequestFactory.addContactsToCategory(selectedUris, item.id));
            finish();
        }
    };

    private CategoryAdapter adapter;

    /**
     * Both plugins are registered in the constructor, so they follow the whole lifecycle from
     * onCreate on.
     */
    public SelectCategoryActivity() {
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);
        getWindow();

        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, getString(R.string.select_category));

        final ListView categoriesList = (ListView) this.findViewById(R.id.categories_list);

        // The intent extra wins over saved state; if neither holds the key, selectedUris stays
        // null and no category is marked current.
        if (this.getIntent().hasExtra("user_uri_list")) {
            this.selectedUris = this.getIntent().getStringArrayListExtra("user_uri_list");
        } else if ((savedInstanceState != null) && savedInstanceState.containsKey("user_uri_list")) {
            this.selectedUris = savedInstanceState.getStringArrayList("user_uri_list");
        }

        // The adapter is backed by the data store's category list result.
        adapter = new CategoryAdapter(dataStore.getList(DataStore.ListType.CATEGORIES));
        categoriesList.setAdapter(adapter);

        categoriesList.setOnItemClickListener(this.itemClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_select_category, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_add_category:
                // Dismissing the dialog hides the keyboard, and creating a category moves the
                // contacts into it and closes this screen.
                AddCategoryDialog.show(this, new DialogInterface.OnDismissListener() {

                    @Override
                    public final void onDismiss(final DialogInterface dialog) {
                        UiUtils.hideKeyboard(SelectCategoryActivity.this, true);
                    }

                }, new AddCategoryDialog.CategoryNameListener() {

                    @Override
                    public final void onCategoryCreated(final String categoryName, final long categoryId) {
                        // Add the contacts identified by selectedUris
                        dataStore.send(DataStore.AppRequestFactory.addContactsToCategory(SelectCategoryActivity.this.selectedUris, categoryId));
                        SelectCategoryActivity.this.finish();
                    }
                });

                // Returning true marks the add-category item as handled, so the superclass does
                // not see it.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved so a re-created activity can read it back in onCreate when the intent
        // lacks it.
        outState.putStringArrayList("user_uri_list", this.selectedUris);
    }


    /**
     * Builds category rows, caching their two text views in a tag holder so bindView does not look
     * them up again.
     */
    private final class CategoryAdapter extends BaseListAdapter {

        public CategoryAdapter(Result<List<Category>> categories) {
            super(categories);
        }

        @Override
        protected final View newView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(SelectCategoryActivity.this).inflate(R.layout.list_item_select_category, parent, false);
            CategoryViewHolder holder = new CategoryViewHolder();

            holder.nameView = (TextView) view.findViewById(R.id.category_name);
            holder.currentView = (TextView) view.findViewById(R.id.current_category);
            view.setTag(holder);
            return view;
        }

        @Override
        protected final Object getItemKey(Object item) {
            // The id, as a string, is the key the base adapter uses to tell items apart.
            return String.valueOf(((Category) item).id);
        }

        @Override
        protected final void bindView(View view, Object item) throws TaskException {
            Category category = (Category) item;

            CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
            // The member list is read for each bound row and feeds both the count in the label and
            // the current-category check.
            List<CategoryMember> members = (List) dataStore.getCategoryMembers(String.valueOf(category.id)).get();
            holder.nameView.setText(getString(R.string.select_category_with_count, MessageFormatter.categoryName(category), members.size()));

            // The category is the current one when it already holds every selected contact
            boolean currentCategory = false;
            if (selectedUris != null) {
                ArrayList<String> memberUris = new ArrayList<String>();
                for (CategoryMember member : members) {
                    memberUris.add(member.uri);
                }
                // A category with fewer members than there are selected uris cannot hold them all,
                // so the set check is skipped. With selected {a, b}, members {a, b, c} gives
                // current, while members {a} fails the size test at once.
                if (selectedUris.size() <= memberUris.size()) {
                    HashSet<String> memberUriSet = new HashSet<String>(memberUris);
                    currentCategory = true;
                    for (String uri : selectedUris) {
                        if (!memberUriSet.contains(uri)) {
                            currentCategory = false;
                            break;
                        }
                    }

                }
            }

            // Both branches set the typeface and the visibility, because a recycled row may still
            // carry the other state.
            if (currentCategory) {
                holder.nameView.setTypeface(null, Typeface.BOLD);
                holder.currentView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.currentView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Tag holder for the name and current-category marker views of one row.
         */
        private final class CategoryViewHolder {

            TextView nameView, currentView;
        }
    }
}
