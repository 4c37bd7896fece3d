/*
 * Lets the user pick a channel category and then one of its subcategories, and hands the chosen
 * list positions back to the caller as intent extras. Categories come from the DataStore taken in
 * the constructor and feed a single CategoryAdapter shared by a ListView and a Spinner. A pick
 * from either one runs loadSubcategories, which builds a SubcategoryAdapter inside an
 * ObservableTask given to TaskRunner. All selection state is two positions, selectedCategory and
 * selectedSubcategory, where -1 means none; the adapters, click handlers and save button read them
 * as they change. Each bound subcategory row starts a BackgroundTask that sets its checkbox, and
 * onDestroy stops every task still held in monitors.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.model.ChannelCategory;
import com.welbetia.model.ChannelSubcategory;
import com.welbetia.model.DataStore;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.ObservableTask;
import com.welbetia.util.ObservableValue;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.BaseListAdapter;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class NewChannelCategoryActivity extends BaliWatchedActivity implements AdapterView.OnItemSelectedListener {

    private ButtonToolbar toolbar;
    ListView categoryListView;
    private Spinner categorySpinner;
    ListView subcategoryListView;
    /**
     * Subcategories of the current category; replaced by each successful loadSubcategories run and
     * by the restore path in onCreate.
     */
    DataStore.ListResult<ChannelSubcategory> subcategoryItems;
    /**
     * Position in the current category's subcategory list, or -1 when none is chosen; it is reset
     * to -1 when the user moves to a different category.
     */
    int selectedSubcategory;
    /**
     * Position in the category list; onCreate sets it from the "category" extra (-1 when absent),
     * and each later pick overwrites it.
     */
    int selectedCategory;
    private CategoryAdapter categoryAdapter;
    private SubcategoryAdapter subcategoryAdapter;
    final DataStore channelRepository;
    /**
     * Holds every task started by SubcategoryAdapter.bindView that is not yet replaced, so
     * onDestroy can stop them; a row's previous task is removed when the row is bound again.
     */
    private final List<BackgroundTask> monitors = new ArrayList<BackgroundTask>();

    /**
     * This is an adapter for {@link ChannelSubcategory} items.
     *
     */
    public final class SubcategoryAdapter extends BaseListAdapter {

        /**
         * This is the View holder that the adapter will use to update the contents of the view
         */
        final class SubcategoryViewHolder {
            TextView labelView;
            CheckBox checkBox;
        }

        /**
         * Construction.
         *
         * @param cursor The {@link ObservableValue} instance that provides the data for this adapter.
         */
        public SubcategoryAdapter(final com.welbetia.async.Result cursor) {
            super(cursor);
        }

        @Override
        protected final void bindView(final View view, final Object item) throws TaskException {
            final ChannelSubcategory subcategory = (ChannelSubcategory) item;
            // Relies on newView having stored a SubcategoryViewHolder as the row's tag.
            SubcategoryViewHolder holder = (SubcategoryViewHolder) view.getTag();
            holder.labelView.setText(subcategory.name);

            // A row bound before still carries its earlier task under the observable_monitor tag
            // key, separate from the holder tag.
            BackgroundTask old = (BackgroundTask) view.getTag(R.id.observable_monitor);
            final SubcategoryViewHolder finalHolder = holder;
            BackgroundTask monitor = new BackgroundTask() {
                @Override
                public final void run() throws TaskException {

                    // The checkbox is ticked only when this row's subcategory equals the item at
                    // selectedSubcategory in the current category's list. Example: with
                    // selectedCategory 2 and selectedSubcategory 1, only the row equal to item 1
                    // of category 2's subcategories is ticked, and with -1 every row is cleared.
                    if (selectedSubcategory >= 0) {
                        ChannelCategory category = (ChannelCategory) ((List<?>) channelRepository.getChannelCategories().get()).get(selectedCategory);
                        List<ChannelSubcategory> subcategories = (List<ChannelSubcategory>) channelRepository.getChannelSubcategories(category.id).get();
                        ChannelSubcategory selectedSubcat = subcategories.get(selectedSubcategory);
                        finalHolder.checkBox.setChecked(selectedSubcategory >= 0 && subcategory.equals(selectedSubcat));
                    }
                    else {
                        finalHolder.checkBox.setChecked(false);
                    }
                }
            };

            // The new task is started and tracked before the old one is stopped, so for a moment
            // both are in monitors.
            monitor.start();
            monitors.add(monitor);
            if(old != null){
                old.stop();
                monitors.remove(old);
            }
            // Storing the task on the row lets the next bind of this view find it and stop it.
            view.setTag(R.id.observable_monitor, monitor);
            // Save is enabled exactly when a subcategory is selected, and this is rechecked on
            // every row bind.
            toolbar.setPositiveButtonEnabled(selectedSubcategory >= 0);
            notifyDataSetChanged();
        }

        @Override
        protected final Object getItemKey(final Object item) {
            // Rows are keyed by subcategory id rather than by position.
            return ((ChannelSubcategory) item).id;
        }

        @Override
        protected final View newView(final int position, final View convertView, final ViewGroup parent) {
            // A new row is always inflated and convertView is ignored; the holder set as the tag
            // is what bindView reads.
            final View view = LayoutInflater.from(NewChannelCategoryActivity.this).inflate(R.layout.list_item_channel_subcategory, parent, false);

            SubcategoryViewHolder result = new SubcategoryViewHolder();
            result.labelView = (TextView) view.findViewById(R.id.channel_subcategory_item_textview);
            result.checkBox = (CheckBox) view.findViewById(R.id.channel_subcategory_item_checkbox);
            view.setTag(result);

            return view;
        }
    }

    /**
     * This is an adapter for {@link ChannelCategory} items.
     *
     */
    public final class CategoryAdapter extends BaseListAdapter {

        /**
         * This is the View holder that the adapter will use to update the contents of the view
         */
        private final class CategoryViewHolder {
            TextView labelView;
            TextView currentValueView;
            ImageView imageView;
        }

        /**
         * Construction.
         *
         * @param cursor The {@link ObservableValue} instance that provides the data for this adapter.
         */
        public CategoryAdapter(final com.welbetia.async.Result cursor) {
            super(cursor);
        }

        @Override
        protected final void bindView(final View view, final Object item) throws TaskException {
            final ChannelCategory category = (ChannelCategory) item;
            CategoryViewHolder tag = (CategoryViewHolder) view.getTag();
            // The head row always shows the fixed category label, with the bound category's name
            // beside it as the current value.
            tag.labelView.setText(getString(R.string.category_textfield));
            getResources().getColor(R.color.primaryColor);
            tag.currentValueView.setText(category.name);
        }

        @Override
        protected final Object getItemKey(final Object item) {
            return ((ChannelCategory) item).id;
        }

        @Override
        protected final View newView(final int position, final View convertView, final ViewGroup parent) {
            // The collapsed spinner head and the category list rows share the
            // list_item_spinner_head layout.
            final View view = LayoutInflater.from(NewChannelCategoryActivity.this).inflate(R.layout.list_item_spinner_head, parent, false);
            CategoryViewHolder result = new CategoryViewHolder();
            result.labelView = (TextView) view.findViewById(R.id.spinner_head_label);
            result.currentValueView = (TextView) view.findViewById(R.id.spinner_head_current_value);
            view.setTag(result);
            return view;
        }

        @Override
        public final View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            final CategoryViewHolder holder;
            final View view;
            if (convertView == null) {
                holder = new CategoryViewHolder();

                view = LayoutInflater.from(NewChannelCategoryActivity.this).inflate(R.layout.list_item_spinner_item, parent, false);

                holder.labelView = (InlineImageTextView) view.findViewById(R.id.spinner_item_label);
                holder.imageView = (ImageView) view.findViewById(R.id.spinner_item_image);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CategoryViewHolder) convertView.getTag();
            }
            ChannelCategory category = (ChannelCategory) getItem(position);
            holder.labelView.setText(category.name);
            // selectedCategory must be a valid index into the category list whenever a drop-down
            // row is drawn.
            ChannelCategory selectedCategoryLabelText = (ChannelCategory) ((List<?>) channelRepository.getChannelCategories().get()).get(selectedCategory);
            holder.imageView.setVisibility(selectedCategory >= 0 && category.equals(selectedCategoryLabelText) ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }

    /*
    * This is the function being called when a category in the list of categories is selected. OnItemClickListener.onItemClick.
    */
    private final AdapterView.OnItemClickListener categoryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            AppLogger.logGestureEvent("mCategoryListOnItemClickListener onItemClick", NewChannelCategoryActivity.class);
            categoryListView.setVisibility(View.GONE); // Hide Category list
            categoryAdapter.notifyDataSetChanged();
            // A list click and a spinner selection run the same steps: hide the category list,
            // then load the subcategories for that position.
            loadSubcategories(position);
        }

    };

    /*
     * Selects the category at the given position and shows its subcategories.
     * Switching to another category clears the subcategory selection.
    */
    private void loadSubcategories(int position) {

        // Example: with category 1 and subcategory 3 chosen, picking category 2 sets
        // selectedSubcategory to -1 and disables save, while picking 1 again keeps 3; if
        // selectedCategory is -1, nothing is cleared.
        if (selectedCategory >= 0 && selectedCategory != position) {
            selectedSubcategory = -1;
            toolbar.setPositiveButtonEnabled(false);
        }
        selectedCategory = position;

        // The task reads the category at selectedCategory when it runs and returns false without
        // touching the subcategory list if that category is not ready.
        TaskRunner.run(new ObservableTask() {
            @Override
            public final boolean run() throws TaskException {
                // Get the current list of channel categories
                final List<ChannelCategory> categories = (List<ChannelCategory>) channelRepository.getChannelCategories().get();
                // We fill the subcategory dropdown based on the Category selected
                ChannelCategory category = categories.get(selectedCategory);
                boolean result;
                // A category whose exists flag is MAYBE counts as not ready: no adapter is built
                // and the task reports false.
                if (category.exists == TriState.MAYBE) {
                    result = false;
                }
                else {
                    // Each successful run builds a new SubcategoryAdapter and click listener,
                    // which replace the previous ones on the list view.
                    subcategoryItems = channelRepository.getChannelSubcategories(category.id);
                    subcategoryListView.setVisibility(View.VISIBLE);
                    getApplicationContext();
                    subcategoryAdapter = new SubcategoryAdapter(subcategoryItems);
                    subcategoryListView.setAdapter(subcategoryAdapter);
                    AdapterView.OnItemClickListener onSubcategoryItemClickListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Example for the toggle below: with 2 selected, tapping 2 gives -1
                            // and tapping 4 gives 4; with none selected, tapping 4 gives 4.
                            AppLogger.logGestureEvent("mOnSubCatItemClickListener onItemClick", NewChannelCategoryActivity.class);
                            // Tapping the selected subcategory again clears the selection
                            selectedSubcategory = selectedSubcategory >= 0 ? (selectedSubcategory == position ? -1 : position) : position;
                            subcategoryAdapter.notifyDataSetChanged();
                        }
                    };
                    subcategoryListView.setOnItemClickListener(onSubcategoryItemClickListener);
                    // Here save is enabled only when the category has no subcategories, so such a
                    // category can be saved without a subcategory pick.
                    toolbar.setPositiveButtonEnabled(((List<?>) subcategoryItems.get()).isEmpty());
                    result = true;
                }
                return result;
            }
        });

    }

    /**
     * Android also calls this for the spinner's initial selection and after setSelection changes
     * the position, so loadSubcategories can run without a tap.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        /*
        * This is the function being called when a category in the list of categories is selected. OnItemClickListener.onItemClick
        */
        AppLogger.logGestureEvent("mCategoryListOnItemClickListener onItemClick", NewChannelCategoryActivity.class);
        categoryListView.setVisibility(View.GONE); // Hide Category list
        categoryAdapter.notifyDataSetChanged();
        loadSubcategories(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Leave empty
    }

    /**
     * The repository is fetched in the constructor, before onCreate, which lets the field be
     * final; both plugins are registered here for lifecycle callbacks.
     */
    public NewChannelCategoryActivity() {
        Alaska.getAppModels();
        channelRepository = Alaska.getMainModel();
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_category);


        categoryListView = (ListView) findViewById(R.id.channels_category_list);
        subcategoryListView = (ListView) findViewById(R.id.channels_subcategory_list);
        categorySpinner = (Spinner) findViewById(R.id.category_spinner);

        // One adapter over the category result backs both the list view and the spinner, so the
        // two always show the same items.
        DataStore.ListResult<ChannelCategory> cursor = channelRepository.getChannelCategories();
        getApplicationContext();
        categoryAdapter = new CategoryAdapter(cursor);
        categoryListView.setAdapter(categoryAdapter);
        categoryListView.setOnItemClickListener(categoryItemClickListener);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(this);

        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_category));
        toolbar.setPositiveButtonLabel(getResources().getString(R.string.save));
        // Save starts disabled; a subcategory pick, or loading a category that has no
        // subcategories, turns it on.
        toolbar.setPositiveButtonEnabled(false);

        // Set Cancel button to finish()
        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewChannelCategoryActivity.this.finish();
            }
        });

        // Set Accept button to assign values and return to main activity
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewChannelCategoryActivity.this, NewChannelActivity.class);
                try {
                    // A missing subcategory is sent as 0, so the caller always receives a
                    // non-negative subcategory, while the category position is sent unchanged.
                    int tempSubcategory = selectedSubcategory < 0 ? 0 : selectedSubcategory;
                    int tempCategory = selectedCategory;
                    intent.putExtra("subcategory", tempSubcategory);
                    intent.putExtra("category", tempCategory);
                    setResult(700, intent);
                } catch (Exception e) {
                    // An exception while filling the intent is only logged; the activity finishes
                    // either way.
                    AppLogger.logError(e);
                }
                NewChannelCategoryActivity.this.finish();
            }
        });

        setupToolbar(toolbar);

        // This condition is only taken in consideration when user already chose a category and subcategory
        // and, for some reason, returns to this form.
        selectedCategory = getIntent().getIntExtra("category", -1);
        // A non-negative category extra means there is an earlier choice to restore; the task
        // returns false while the category list or that category's subcategories are still
        // pending.
        if (selectedCategory >= 0) {
            TaskRunner.run(new ObservableTask() {
                @Override
                public final boolean run() throws TaskException {
                    // Get subcategories!!
                    // Get Category
                    DataStore.ListResult<ChannelCategory> categoryFuture = channelRepository.getChannelCategories();
                    if (categoryFuture.isPending()) {
                        return false;
                    }
                    // Moving the spinner here can itself fire onItemSelected and load the
                    // subcategories through that path.
                    categorySpinner.setSelection(selectedCategory);
                    ChannelCategory category = (ChannelCategory) ((List<?>) categoryFuture.get()).get(selectedCategory);
                    // Get the subcategories of that category
                    DataStore.ListResult<ChannelSubcategory> subcategoryFuture = channelRepository.getChannelSubcategories(category.id);
                    if (subcategoryFuture.isPending()) {
                        return false;
                    }
                    // A category with no subcategories forces -1 whatever the extra says;
                    // otherwise the "subcategory" extra is used, defaulting to -1. Example: extras
                    // category 2 and subcategory 1 with a non-empty list restore
                    // selectedSubcategory 1.
                    selectedSubcategory = ((List<?>) subcategoryFuture.get()).isEmpty() ? -1 : getIntent().getIntExtra("subcategory", -1);
                    categoryListView.setVisibility(View.GONE);
                    if (selectedSubcategory >= 0) {
                        // Set the subcategory Radio list and select correct one
                        subcategoryItems = channelRepository.getChannelSubcategories(category.id);
                        subcategoryListView.setVisibility(View.VISIBLE);
                        // selectedCategory already equals the position passed, so
                        // loadSubcategories keeps the restored selectedSubcategory instead of
                        // clearing it.
                        loadSubcategories(selectedCategory);
                        subcategoryListView.setSelection(selectedSubcategory);
                    }
                    return true;
                }
            });
        } else {
            // With no category extra there is nothing to restore, so no subcategory is selected.
            selectedSubcategory = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        UiUtils.onActivityPause(this);
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Stops every row task still registered, so none keeps updating checkboxes once the
        // activity is destroyed, then empties the list.
        for (BackgroundTask monitor : monitors) {
            monitor.stop();
        }
        monitors.clear();
        super.onDestroy();
    }
}
