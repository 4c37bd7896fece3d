/*
 * Lets the user browse external storage and return a chosen file path to its caller, or, in save
 * mode, pick a folder and a file name to export to. Each folder opened runs in a new instance of
 * this activity started for a result. Every instance that gets a result passes it back to its own
 * caller and finishes, so a choice made deep down reaches the first caller. State set up by the
 * first instance is kept in static fields: root path, save mode, suggested name, sort settings,
 * display mode, conversation URI and the thumbnail loaders. Child instances, which are launched
 * with extra_current_path, reuse that state instead of setting it up again. Folder listings and
 * search results are sorted by one comparator and shown either as a one-column list or as a
 * multi-column grid of square cells.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.ChildActivityPlugin;
import com.welbetia.ui.HeaderSpinnerAdapter;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.dialogs.InputDialog;
import com.welbetia.util.FileUtils;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Present a UI for the user to either browse and select a file from the filesystem, or provide details on an exported filename before returning to the previous activity.
 */
public class FilePickerActivity extends BaseActivity {
    /**
     * Request code for a child FilePickerActivity opened on a subfolder
     */
    private static final int REQ_CODE_FOLDER = 0;

    /**
     * Request code used when a returned path is handled in onActivityResult. A plain file is
     * returned to the caller, and anything else is opened as a folder.
     */
    private static final int REQ_CODE_SEND = 1;

    /**
     * arguments required to launch a file picker to export data
     */
    private static final String EXTRA_SAVE_MODE = "extra_save_mode";
    /**
     * Extra holding the file name placed in the name field when save mode starts.
     */
    private static final String EXTRA_SAVE_SUGGESTED_FILENAME = "extra_save_suggested_filename";

    /**
     * Intent extra used to indicate whether video files can be selected
     */
    private static final String EXTRA_ALLOW_VIDEO = "extra_allow_video";

    /**
     * When true, the view has one column and uses listAdapter. When false, it uses the configured
     * column count and gridAdapter. The first instance resets it to true, and the menu toggles it.
     */
    private static boolean gridMode = true;
    /**
     * Read only by the first instance, then shared by every child, so a whole chain of folders
     * stays in save mode or stays in browse mode.
     */
    private static boolean saveMode = false;
    /**
     * May be null if the save intent has no suggested-name extra. onCreate checks for null before
     * putting it into the name field.
     */
    private static String suggestedName = "";
    private static String rootPath; // path of the first opened instance, shared across activity instances
    /**
     * Created once by the first instance. The list loader uses the list icon size, and the grid
     * loader uses the cell width and a 0.25 memory fraction. Only the first instance releases them
     * in onDestroy, because children share them.
     */
    private static ImageLoader listIconLoader, gridIconLoader;
    /**
     * Replaced by each instance's onCreate, so these point at the adapters of the most recently
     * created picker.
     */
    private static FileListAdapter listAdapter;
    private static FileGridAdapter gridAdapter;
    /**
     * Cell width computed once from the screen width. Grid cells also use it as their height,
     * which keeps them square.
     */
    private static int gridItemWidth;

    /**
     * Set from extra_current_path in a child, or to the external storage root in the first
     * instance. It stays null if storage is not mounted.
     */
    String currentPath; //Save current path when it's opened as initiated path.
    private GridView fileGrid;
    private EditText filenameInput;
    private ListHeaderView pathHeader;

    private LinearLayout sortingControls;
    private Spinner sortTypeSpinner, sortOrderSpinner;
    /**
     * Each flag is false until the first spinner callback after onResume. That callback only
     * records the choice, and later callbacks re-sort the list.
     */
    private boolean sortTypeChanged = false, sortOrderChanged = false;
    private static int sortType = SortType.SORT_BY_NAME;
    private static boolean sortAscending = true;

    private boolean atRootDirectory = false; // true when the current directory is the external storage root
    /**
     * The search in progress, if any. A new query or onPause cancels it, and onDestroy also drops
     * it.
     */
    private SearchTask searchTask;

    /**
     * Passed back to ConversationActivity when the user cancels. Set only by the first instance,
     * so it may be null when the launching intent lacks it.
     */
    private static String conversationUri = "";

    /**
     * Criteria by which items can be sorted
     */
    static final class SortType {
        public static final int SORT_BY_NAME = 1;
        public static final int SORT_BY_DATE = 2;
        public static final int SORT_BY_TYPE = 3;
        public static final int SORT_BY_SIZE = 4;

        /**
         * The order matches the sort-type spinner: position p maps to VALUES[p], which equals p +
         * 1. For example, position 2 gives SORT_BY_TYPE (3), and onResume selects sortType - 1 to
         * reverse the mapping.
         */
        private static final int[] VALUES = {
                SORT_BY_NAME,
                SORT_BY_DATE,
                SORT_BY_TYPE,
                SORT_BY_SIZE
        };

        //Return a copy of its value to avoid changing.
        public static int[] getValues() {
            // Callers receive a copy, so writing into the returned array cannot change the
            // mapping.
            return VALUES.clone();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only child instances carry this extra. Without it, this is the first picker and the
        // shared static state is reset below.
        String restoredPath = getIntent().getStringExtra("extra_current_path");
        if (restoredPath != null) {
            currentPath = restoredPath;
        } else {
            // Set default sort order
            sortType = SortType.SORT_BY_NAME;
            sortAscending = true;

            // Set default list/grid display
            gridMode = true;

            // In a first instance the conversation URI is taken from the intent, so it is null
            // there when the extra is missing.
            saveMode = getIntent().getBooleanExtra(EXTRA_SAVE_MODE, false);
            conversationUri = getIntent().getStringExtra("extra_conversation_uri");

            if (saveMode) {
                suggestedName = getIntent().getStringExtra(EXTRA_SAVE_SUGGESTED_FILENAME);
            }

            // If external storage is neither mounted read-write nor read-only, the activity
            // finishes. currentPath then stays null, and loadFiles and the save button return
            // early because of that.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                finish();
            } else {
                // Every child compares its own path with this root to decide whether it is the
                // top-level picker.
                rootPath = Environment.getExternalStorageDirectory().toString();
                currentPath = rootPath;
            }

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int columnCount = getResources().getInteger(R.integer.file_picker_grid_column_count);
            int gridItemSpacing = getResources().getDimensionPixelSize(R.dimen.file_picker_grid_item_spacing);
            // For example, a screen 1080 px wide with 3 columns and 12 px spacing gives (1080 - 12
            // * 2) / 3 = 352 px per cell.
            gridItemWidth = (screenWidth - (gridItemSpacing * (columnCount - 1))) / columnCount;

            int listIconSize = getResources().getDimensionPixelSize(R.dimen.file_picker_list_item_icon_size);
            listIconLoader = new ImageLoader(this, listIconSize);
            listIconLoader.setConfig(new ThumbnailCache.ImageLoaderConfig());
            ThumbnailCache.ImageLoaderConfig gridLoaderConfig = new ThumbnailCache.ImageLoaderConfig();
            gridLoaderConfig.setMemoryFraction(0.25F);
            gridIconLoader = new ImageLoader(this, gridItemWidth);
            gridIconLoader.setConfig(gridLoaderConfig);
        }
        // TextUtils.equals treats two nulls as equal. Only the instance showing the storage root
        // gets the type filter, a hidden path header and a plain ActivityPlugin; deeper folders
        // get a ChildActivityPlugin.
        atRootDirectory = TextUtils.equals(rootPath, currentPath);
        initActivity();
        ActivityPlugin plugin;
        if (atRootDirectory) {
            plugin = new ActivityPlugin();
        } else {
            plugin = new ChildActivityPlugin();
        }
        addLifecycleListener(plugin);

        setEnterAnimation();
        setExitAnimation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        // Both adapters are built for each instance. updateGridLayout later attaches one of them
        // to the grid according to gridMode.
        listAdapter = new FileListAdapter(this);
        gridAdapter = new FileGridAdapter(this);

        Spinner typeFilter = (Spinner) findViewById(R.id.type_filter);
        filenameInput = (EditText) findViewById(R.id.filename_input);
        // In save mode the name field is shown and prefilled, and the type filter is not set up.
        if (saveMode) {
            filenameInput = (EditText) findViewById(R.id.filename_input);
            filenameInput.setVisibility(View.VISIBLE);

            if (suggestedName != null) {
                filenameInput.setText(suggestedName);
            }

        } else {
            // The type filter exists only at the root of browse mode. It offers shortcuts to
            // well-known public folders and, when one is found, a removable volume.
            if (atRootDirectory) {
                filenameInput.setVisibility(View.GONE);
                // Insertion order sets the spinner order: the found volume first (if any), then
                // entries 3, 2, 1, 0 of the type list, then entry 4. Entry 4 maps to a null path
                // and is a no-op choice.
                final LinkedHashMap<String, String> pathMap = new LinkedHashMap<>();
                final List<String> typeList = Arrays.asList(getResources().getStringArray(R.array.file_picker_filter_type_list));
                pathMap.putAll(findExternalVolumes(getResources().getString(R.string.file_picker_sd_card_label)));
                pathMap.put(typeList.get(3), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString());
                pathMap.put(typeList.get(2), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString());
                pathMap.put(typeList.get(1), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
                pathMap.put(typeList.get(0), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
                // The last entry has no folder. Selecting it when the screen opens fills the
                // spinner without opening any folder.
                pathMap.put(typeList.get(4), null);
                final List<String> pathKeyList = new ArrayList<>(pathMap.keySet());

                // Adapter for the spinner
                final HeaderSpinnerAdapter typeAdapter = new HeaderSpinnerAdapter(this, getString(R.string.file_picker_type), pathKeyList);
                typeFilter.setAdapter(typeAdapter);
                // Choosing an entry with a path opens it as a child picker. The null-path entry
                // does nothing.
                typeFilter.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(typeAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
                    @Override
                    public void onPositionSelected(int position) {
                        final String folderPath = pathMap.get(pathKeyList.get(position));
                        if (folderPath != null) {
                            openFolder(folderPath);
                        }
                    }
                }));

                // select the last entry, whose path is null
                typeFilter.setSelection(typeFilter.getAdapter().getCount() - 1);
            }
        }

        // region sorting controls
        sortingControls = (LinearLayout) findViewById(R.id.sorting_controls);

        // A second adapter named typeAdapter, local to this scope, feeds the sort-type spinner,
        // separate from the type-filter adapter above.
        final HeaderSpinnerAdapter typeAdapter = new HeaderSpinnerAdapter(this, getString(R.string.file_picker_sort),
                Arrays.asList(getResources().getStringArray(R.array.file_picker_sort_types)));
        final HeaderSpinnerAdapter orderAdapter = new HeaderSpinnerAdapter(this, getString(R.string.file_picker_order),
                Arrays.asList(getResources().getStringArray(R.array.file_picker_sort_order)));
        sortTypeSpinner = (Spinner) findViewById(R.id.sort_type_spinner);
        sortTypeSpinner.setAdapter(typeAdapter);
        sortTypeSpinner.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(typeAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
            @Override
            public void onPositionSelected(int position) {
                // Maps the spinner position to a sort constant through SortType.getValues. This
                // assumes the spinner lists exactly four sort types, in VALUES order.
                sortType = SortType.getValues()[position];
                if (sortTypeChanged) {
                    FilePickerActivity.this.refreshSorting();
                }
                sortTypeChanged = true; // the first selection after a reset does not re-sort
            }
        }));

        sortOrderSpinner = (Spinner) findViewById(R.id.sort_order_spinner);
        sortOrderSpinner.setAdapter(orderAdapter);
        sortOrderSpinner.setOnItemSelectedListener(new HeaderSpinnerAdapter.SelectionListener(orderAdapter, new HeaderSpinnerAdapter.SelectionCallback() {
            @Override
            public void onPositionSelected(int position) {
                // Position 0 means ascending, and any other position means descending.
                sortAscending = position == 0;
                if (sortOrderChanged) {
                    FilePickerActivity.this.refreshSorting();
                }
                sortOrderChanged = true;
            }
        }));
        // endregion

        fileGrid = (GridView) findViewById(R.id.files);//files
        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = (File) fileGrid.getAdapter().getItem(position);
                String path = f.getPath();
                // Defaults to true, so video files can be picked unless the launcher passed false.
                // openFolder copies this flag into every child.
                boolean allowVideo = getIntent().getBooleanExtra(EXTRA_ALLOW_VIDEO, true);
                // A blocked video only shows a snackbar; nothing is opened or returned.
                if (!allowVideo && VideoFileUtil.isVideoFile(path)) {
                    UiUtils.showSnackbar(FilePickerActivity.this, getString(R.string.attach_video_time_message_snackbar));
                } else if (f.isDirectory()) {
                    openFolder(path);
                } else {
                    returnSelectedFile(path);
                }
            }
        });

        pathHeader = (ListHeaderView) findViewById(R.id.path);

        final ButtonToolbar buttonToolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        // In save mode the toolbar shows Cancel/Done and the positive button returns the folder
        // plus the typed name. If storage was unavailable, the toolbar and back handling set up
        // below are skipped.
        if (saveMode) {

            if (TextUtils.isEmpty(currentPath)) {
                return;
            }

            buttonToolbar.setTitle(getResources().getString(R.string.save));
            buttonToolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_CANCEL_DONE);
            buttonToolbar.setPositiveButtonEnabled(true);
            buttonToolbar.setPositiveButtonLabel("");
            buttonToolbar.setNegativeButtonLabel("");
            buttonToolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logGestureEvent("headerActionBar Positive Button Clicked", FilePickerActivity.class);
                    // The name is used exactly as typed and added to currentPath with the path
                    // separator. For example, "/sdcard/Docs" with "a.csv" gives
                    // "/sdcard/Docs/a.csv".
                    final String name = filenameInput.getText().toString();
                    if (!TextUtils.isEmpty(name)) {
                        FileListAdapter adapter = (FileListAdapter) fileGrid.getAdapter();
                        // The check runs against the items currently shown by the grid's adapter,
                        // and the names must match exactly, including case. A match asks the user
                        // to confirm overwriting first.
                        if (adapter.containsFileNamed(name)) {
                            InfoDialog dialog = InfoDialog.newInstance(true); //Positive button enable
                            dialog.setTitleRes(R.string.file_picker_overwrite_dialog_title)
                                    .setFirstInfoTextRes(R.string.file_picker_overwrite_dialog_text)
                                    .setNegativeTextRes(R.string.cancel)
                                    .setPositiveTextRes(R.string.ok)
                                    .positiveListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The overwrite only happens when the user confirms;
                                            // cancel leaves the picker open.
                                            FilePickerActivity.this.returnSelectedFile(currentPath + File.separator + name);
                                            dialog.dismiss();
                                        }
                                    };
                            dialog.showDialog(FilePickerActivity.this);
                        } else {
                            FilePickerActivity.this.returnSelectedFile(currentPath + File.separator + name);
                        }
                    } else {
                        // An empty name opens a dialog with only an OK button instead of returning
                        // anything.
                        InfoDialog dialog = InfoDialog.newInstance(false); //Positive button disable
                        InfoDialog errorDialog = dialog.setTitleRes(R.string.file_picker_save_error_dialog_title)
                                .setFirstInfoTextRes(R.string.file_picker_save_error_dialog_text);
                        // The error dialog cannot be dismissed by tapping outside it, so the user
                        // has to press OK.
                        errorDialog.cancelable = false;
                        errorDialog.setNegativeTextRes(R.string.ok);
                        dialog.showDialog(FilePickerActivity.this);
                    }
                }
            });
        } else {
            buttonToolbar.setTitle(getResources().getString(R.string.file_picker_select_file));
            buttonToolbar.setDisplayOption(ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY);
        }
        buttonToolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("headerActionBar Negative Button Clicked", FilePickerActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing ConversationActivity and closes
                // the activities above it in the task, including the pickers. The stored
                // conversation URI is passed along.
                final Intent intent = new Intent(FilePickerActivity.this, ConversationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("conversation_uri", conversationUri);
                startActivity(intent);
                // The cancelled result is set on this instance after the conversation screen is
                // started.
                setResult(RESULT_CANCELED);
            }
        });
        // In browse mode, navigation is back-only and uses the same negative listener, so pressing
        // back also returns to the conversation.
        setupToolbarNavigation(buttonToolbar, buttonToolbar.getDisplayOption() == ButtonToolbar.DisplayOption.DISPLAY_OPTION_BACK_ONLY, buttonToolbar.getNegativeButtonOnClickListener());
    }


    @Override
    public void onPause() {
        super.onPause();

        // cancel the search task
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A child instance has extra_current_path. It leaves the shared loaders alone, because its
        // parent is still using them.
        if (listIconLoader != null && getIntent().getStringExtra("extra_current_path") == null) {
            listIconLoader.release();
        }

        if (gridIconLoader != null && getIntent().getStringExtra("extra_current_path") == null) {
            gridIconLoader.release();
        }

        // cancel and drop the search task
        if (searchTask != null) {
            // A running search is cancelled before the reference is dropped, so it does not fill
            // adapters after this instance is gone.
            if (searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                searchTask.cancel(true);
            }
            searchTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are ignored, so cancelling a child folder leaves this picker showing its
        // own folder.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A child picker returned a path. This instance forwards it unchanged to its own
                // caller and finishes, so the path passes up the whole chain.
                case REQ_CODE_FOLDER: {
                    Intent intent = new Intent();
                    intent.putExtra("extra_selected_file_path", data.getStringExtra("extra_selected_file_path"));
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                // A file path is returned at once. Any other path is opened as a child folder.
                case REQ_CODE_SEND: {
                    final String path = data.getStringExtra("extra_selected_file_path");
                    final File file = new File(path);
                    if (file.isFile()) {
                        returnSelectedFile(path);
                    } else {
                        openFolder(path);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {

        super.onResume();
        // Uses request code 32, which onRequestPermissionsResult handles. The listing is rebuilt
        // only when write access is already granted.
        if (PermissionUtils.checkOrRequestPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                32,
                R.string.rationale_write_external_storage,
                new PermissionUtils.PermissionCallback(this)
        )) {
            loadFiles();
            updateGridLayout();
            // The flags are reset before the spinners are set in code. The callbacks those
            // settings trigger then only store the values, and the explicit refreshSorting below
            // does the sorting once.
            sortOrderChanged = false;
            sortTypeChanged = false;
            sortTypeSpinner.setSelection(sortType - 1);
            sortOrderSpinner.setSelection(sortAscending ? 0 : 1);
            // Sorts whichever adapter updateGridLayout attached and hides the sorting controls.
            refreshSorting();
        }
    }

    /**
     * Callback for the result from requesting permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebug("FilePickerActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both arrays come back empty when the permission request is interrupted, so nothing is
        // decided then.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        switch (requestCode) {
            case 32: {
                // If permission is refused, the denied dialog is shown under the same request
                // code, which gives the user a way to ask again.
                if (!PermissionUtils.allGranted(grantResults)) {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied,
                            32, new PermissionUtils.PermissionCallback(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            final MenuItem menuItemSearch = menu.findItem(R.id.file_search_menu);
            final MenuItem menuItemAddFolder = menu.findItem(R.id.file_picker_addfolder);
            final MenuItem menuItemDisplaySetting = menu.findItem(R.id.file_picker_gridview);
            final MenuItem menuItemSort = menu.findItem(R.id.file_picker_sort);
            // Search, the display toggle and sorting exist only in browse mode; adding a folder
            // exists only in save mode.
            if (menuItemSearch != null) {
                menuItemSearch.setVisible(!saveMode);
                menuItemSearch.setEnabled(!saveMode);
            }

            if (menuItemAddFolder != null) {
                menuItemAddFolder.setVisible(saveMode);
                menuItemAddFolder.setEnabled(saveMode);
            }

            if (menuItemDisplaySetting != null) {
                menuItemDisplaySetting.setVisible(!saveMode);
                menuItemDisplaySetting.setEnabled(!saveMode);
                // The title and icon show the mode currently in use. updateGridLayout calls
                // invalidateOptionsMenu so that they refresh after a toggle.
                menuItemDisplaySetting.setTitle(getResources().getString(gridMode ? R.string.file_picker_grid : R.string.file_picker_list));
                menuItemDisplaySetting.setIcon(getResources().getDrawable(gridMode ? R.drawable.ic_grid : R.drawable.ic_list));
            }

            if (menuItemSort != null) {
                menuItemSort.setVisible(!saveMode);
                menuItemSort.setEnabled(!saveMode);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.file_picker_select_menu, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.file_search_menu);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Closing the search view reloads the current folder, which replaces any search results.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // return true to allow action view to expand
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // User closed search bar
                loadFiles();
                // Returning true lets the search view collapse.
                return true;
            }
        });
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Submitting does nothing here. Results are already driven by each text change.
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Do nothing
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Each keystroke cancels the search in progress and then either reloads the folder
                // or starts a new search.
                final boolean isEmpty = TextUtils.isEmpty(query);

                // if already searching, cancel the task as soon as possible
                if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // cancel the search task
                    searchTask.cancel(true);
                }

                // An empty query, or storage that UiUtils reports as unavailable, shows the plain
                // folder listing instead of searching.
                if (isEmpty || !UiUtils.isStorageAvailable(Environment.getExternalStorageState())) {
                    loadFiles();
                } else {
                    // AsyncTask instances can run only once, so every query gets a new task.
                    // Leading and trailing spaces are removed from the query.
                    searchTask = new SearchTask();
                    searchTask.execute(query.trim());
                }

                return true;
            }
        });
        // The search view starts collapsed when the menu is built.
        searchView.onActionViewCollapsed();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Creates a subfolder of currentPath named by the dialog text, then reloads the
            // listing so it appears.
            case R.id.file_picker_addfolder: {
                final InputDialog inputDialog = InputDialog.newInstance();
                inputDialog.setTitleRes(R.string.file_picker_add_folder);
                inputDialog.setInitialText(getString(R.string.file_picker_new_folder));
                inputDialog.setNegativeTextRes(R.string.cancel);
                inputDialog.setPositiveTextRes(R.string.add);
                inputDialog.positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If currentPath is empty, a toast is shown and no folder is created.
                        if (TextUtils.isEmpty(currentPath)) {
                            UiUtils.showToast(getApplicationContext(),
                                    getResources().getString(R.string.filetransfer_abort_filenotfound), 0);
                            dialog.dismiss();
                        } else {
                            // The typed text is added to currentPath as it is. Only the new folder
                            // itself is created, not missing parent folders.
                            new File(currentPath + File.separator + inputDialog.getText()).mkdir();
                            dialog.dismiss();
                            loadFiles();
                        }
                    }
                };
                inputDialog.showDialog(this);
                return true;
            }
            case R.id.file_picker_gridview:
                // Flips between the one-column list and the grid and rebuilds the layout and the
                // menu.
                gridMode = !gridMode;
                updateGridLayout();
                return true;
            case R.id.file_picker_sort:
                // The sort menu item shows or hides the sorting controls.
                sortingControls.setVisibility(sortingControls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Process search task to search in a background thread. This task can be cancelled if updated with a new search query.
     */
    private final class SearchTask extends AsyncTask<String, Void, List<File>> {

        /**
         * The task fills this list, and the same list object goes to onPostExecute. It is cleared
         * at the start of every run.
         */
        private final List<File> results = new ArrayList<File>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // During a search the path header is shown even at the root, and its right label reads
            // "searching".
            pathHeader.setVisibility(View.VISIBLE);
            if (findViewById(R.id.type_filter) != null) {
                findViewById(R.id.type_filter).setVisibility(View.VISIBLE);
            }
            // Whatever the earlier branch did, the type filter ends up hidden while a search runs.
            findViewById(R.id.type_filter).setVisibility(View.GONE);
            pathHeader.setRightLabel(getString(R.string.file_search_searching));
        }

        @Override
        protected List<File> doInBackground(final String... args) {
            // Searches the whole tree under currentPath on the worker thread.
            results.clear();

            final File current = new File(currentPath);
            // search
            searchDirectory(current, args[0], results);
            return results;
        }

        @Override
        protected void onPostExecute(final List<File> results) {
            // AsyncTask calls this only for runs that were not cancelled. Both adapters get the
            // results, and each sorts them with the current settings.
            super.onPostExecute(results);
            pathHeader.setRightLabel(getString(R.string.file_search_result, results.size()));
            listAdapter.setFiles(results);
            gridAdapter.setFiles(results);
        }

        /**
         * Recursively add all matching files to the given results list.
         */
        private void searchDirectory(final File current, final String query, final List<File> results) {
            // nothing to search
            if (current == null) {
                return;
            }

            // look through files in the current directory
            final File[] children = current.listFiles();
            if (children != null) {
                for (final File child : children) {
                    // A case-insensitive prefix match on the name only. For example, query "ab"
                    // matches "ABC.txt" and "abacus", but not "cab".
                    if (child.getName().toLowerCase().startsWith(query.toLowerCase())) {
                        results.add(child);
                    }

                    // Directories are searched in every case, so a matching folder is listed and
                    // its matching contents are listed after it. listFiles returns null for
                    // unreadable folders, and those are skipped.
                    if (child.isDirectory()) {
                        searchDirectory(child, query, results);
                    }
                }
            }
        }
    }

    /**
     * Open a list of files as a subfolder evoked from FilePickerActivity.
     *
     * @param newPath
     */
    private void openFolder(String newPath) {
        // Hides the sorting controls before the child opens. The child gets only the path and the
        // video flag; everything else comes from the static state.
        sortingControls.setVisibility(View.GONE);
        final Intent folderIntent = new Intent(FilePickerActivity.this, FilePickerActivity.class);
        folderIntent.putExtra("extra_current_path", newPath);
        folderIntent.putExtra(EXTRA_ALLOW_VIDEO, getIntent().getBooleanExtra(EXTRA_ALLOW_VIDEO, true));
        startActivityForResult(folderIntent, REQ_CODE_FOLDER);
    }

    /**
     * Refresh the list of files according to the selected ordering and sorting.
     */
    private void refreshSorting() {
        // The cast works for both adapters because FileGridAdapter extends FileListAdapter.
        final FileListAdapter adapter = (FileListAdapter) fileGrid.getAdapter();
        adapter.sortFiles(sortType, sortAscending);
        sortingControls.setVisibility(View.GONE);
    }

    /**
     * Return a file to caller.
     *
     * @param filePath the file path
     */
    private void returnSelectedFile(String filePath) {
        Intent intent = new Intent();
        intent.putExtra("extra_selected_file_path", filePath);
        // Passes through the transfer id from the launching intent. A child started by openFolder
        // does not get this extra, so it returns null here.
        intent.putExtra("extra_active_file_transfert_id",
                getIntent().getStringExtra("extra_active_file_transfert_id"));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Populate file lists with the contents of the current directory
     */
    final void loadFiles() {
        // Storage was unavailable when the first picker started, so there is nothing to list.
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }

        pathHeader.setLeftLabel(currentPath);
        // The path header is hidden at the root and shown in subfolders. Its right label, used for
        // search progress and counts, is cleared.
        pathHeader.setVisibility(atRootDirectory ? View.GONE : View.VISIBLE);
        pathHeader.setRightLabel(null);

        View typeFilterView = findViewById(R.id.type_filter);
        if (typeFilterView != null) {
            // The type filter is shown only at the root in browse mode.
            typeFilterView.setVisibility(atRootDirectory && !saveMode ? View.VISIBLE : View.GONE);
        }

        File path = new File(currentPath);

        if (path.isDirectory()) {
            //Get list of files
            File[] files = path.listFiles();
            // listFiles returns null when the folder cannot be read. setFiles(null) then clears
            // the adapters. If the path is not a directory, the adapters keep their previous
            // contents.
            listAdapter.setFiles(files != null ? Arrays.asList(files) : null);
            gridAdapter.setFiles(files != null ? Arrays.asList(files) : null);
        }
    }

    /**
     * Switch between list/grid views
     */
    private void updateGridLayout() {
        // gridMode true gives one column with no spacing or padding. false gives the configured
        // column count, with the item spacing also used as padding.
        fileGrid.setNumColumns(gridMode ? 1 : getResources().getInteger(R.integer.file_picker_grid_column_count));
        int spacing = getResources().getDimensionPixelSize(R.dimen.file_picker_grid_item_spacing);
        fileGrid.setVerticalSpacing(gridMode ? 0 : spacing);
        final int padding = gridMode ? 0 : spacing;
        fileGrid.setPadding(padding, padding, padding, padding);

        // The adapter is swapped to match. Both already hold the same sorted files, because
        // loadFiles and searches always fill both.
        fileGrid.setAdapter(gridMode ? listAdapter : gridAdapter);
        // Rebuilds the options menu so the display item's title and icon match the new mode.
        invalidateOptionsMenu();
    }

    private final class GridViewHolder {
        ImageView icon;
        TextView name;
        TextView details;
    }

    /**
     * Grid cells reuse the base adapter's file list and sorting and bind a different layout: a
     * large icon with a details line.
     */
    private final class FileGridAdapter extends FileListAdapter {

        public FileGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File f = (File) getItem(position);
            GridViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_file_picker_grid, parent, false);
                holder = new GridViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.details = (TextView) convertView.findViewById(R.id.details);
                // Only newly inflated cells get their height set to gridItemWidth, and reused
                // cells keep it. For example, 352 px wide cells become 352 x 352 squares.
                convertView.setTag(holder);

                ((AbsListView.LayoutParams) convertView.getLayoutParams()).height = gridItemWidth;
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            // A folder shows a folder icon and its entry count. A file shows a thumbnail or type
            // icon, then its date and size.
            holder.name.setText(f.getName());
            if (f.isDirectory()) {

                holder.icon.setImageResource(R.drawable.file_picker_grid_folder);

                int itemCount = countItems(f);
                holder.details.setText(context.getResources().getQuantityString(R.plurals.file_picker_items,
                        itemCount, itemCount));
            } else {

                // Thumbnails are loaded through the grid loader with the URI-encoded path as the
                // key. Files without a thumbnail get a static icon for their type.
                if (FileUtils.hasThumbnail(f.getPath())) {
                    gridIconLoader.loadImage(Uri.encode(f.getPath()), holder.icon);
                } else {
                    holder.icon.setImageResource(FileUtils.getFileIcon(f.getPath()));
                }
                // Produces text like "<date>, <size>": an abbreviated month with day and year,
                // followed by the formatted size.
                holder.details.setText(TimeFormatter2.format(FilePickerActivity.this, f.lastModified(),
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + ", "
                        + FileUtils.formatFileSize(context, f.length()));
            }
            return convertView;
        }
    }

    /**
     * Holds the files on display, sorts them with FileComparator and binds list rows. It reads the
     * activity's static sort settings whenever setFiles is called.
     */
    public static class FileListAdapter extends BaseAdapter {

        /**
         * Always puts folders before files, in either direction. Only items of the same kind are
         * ordered by the chosen key, and descending order negates that comparison.
         */
        private final class FileComparator implements Comparator {
            private final int sortType;
            private final boolean ascending;

            public FileComparator(int sortType, boolean ascending) {
                this.sortType = sortType;
                this.ascending = ascending;
            }


            @Override
            public int compare(Object lhs, Object rhs) {
                File lfile = (File) lhs;
                File rfile = (File) rhs;
                int result = 0;

                // First, sort by folder versus file
                if (lfile.isDirectory() && rfile.isFile()) {
                    // The folder-first rule is decided before the ascending check, so descending
                    // order never moves files above folders.
                    result = -1;
                } else if (lfile.isFile() && rfile.isDirectory()) {
                    result = 1;
                }
                //Then follow the selected sorting
                else {
                    // If the sort type is unknown, result stays 0 and the order is left to the
                    // sort.
                    switch (sortType) {
                        case SortType.SORT_BY_NAME:
                            result = lfile.getName().compareToIgnoreCase(rfile.getName());
                            break;
                        case SortType.SORT_BY_DATE:
                            // Compares modification times as boxed longs, which avoids overflow
                            // from subtracting them.
                            result = ((Long) lfile.lastModified()).compareTo(rfile.lastModified());
                            break;
                        case SortType.SORT_BY_TYPE:
                            // Guava returns an empty extension for names without a dot, so those
                            // files come first in ascending order. Names are compared ignoring
                            // case.
                            final String tpLeft = com.google.common.io.Files.getFileExtension(lfile.getName());
                            final String tpRight = com.google.common.io.Files.getFileExtension(rfile.getName());
                            result = tpLeft.compareToIgnoreCase(tpRight);
                            break;
                        case SortType.SORT_BY_SIZE:
                            result = ((Long) lfile.length()).compareTo(rfile.length());
                            break;
                        default:
                            break;
                    }

                    // For example, by name with "a.txt" and "B.txt", ascending gives a negative
                    // result and "a.txt" comes first. Descending negates it, so "B.txt" comes
                    // first.
                    if (!ascending) {
                        //Reverse the result if descending order is selected
                        result = -result;
                    }
                }

                return result;
            }
        }

        protected final Context context;
        /**
         * Owned by the adapter. setFiles copies entries into this list, so the caller's list is
         * never sorted or changed.
         */
        protected final List<File> files = new ArrayList<File>();

        final class ListViewHolder {
            ImageView icon;
            TextView folderName;
            TextView fileName;
            TextView date;
            TextView size;
        }

        public FileListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Replaces the contents, with null giving an empty list. The new contents are then sorted
         * by the activity's current static sort type and order.
         */
        public final void setFiles(List<File> files) {
            this.files.clear();
            if (files != null) {
                this.files.addAll(files);
            }
            // Every new list is sorted with the order the user picked.
            // Search results therefore arrive in that same order.
            sortFiles(sortType, sortAscending);
        }

        /**
         * Sort the file list using the given sort type.
         *
         * @param sortType Type of content to sort with.
         * @param ascending true if it should be ascending order.
         */
        public final void sortFiles(int sortType, boolean ascending) {
            // Collections.sort is stable, so items that compare equal keep their relative order.
            // Observers are then told so that the grid redraws.
            Collections.sort(files, new FileComparator(sortType, ascending));

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, so position is the only thing that tells rows apart.
            return 0;
        }

        /**
         * Counts the folder's direct entries, hidden ones included. It gives 0 when the folder
         * cannot be listed, because File.list returns null then.
         */
        protected static int countItems(File file) {
            int count = 0;
            String[] subItems = file.list();
            if (subItems != null) {
                count = subItems.length;
            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final File f = (File) getItem(position);
            ListViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_file_picker_list, parent, false);

                holder = new ListViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.folderName = (TextView) convertView.findViewById(R.id.folder_name);
                holder.fileName = (TextView) convertView.findViewById(R.id.filename_input);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.size = (TextView) convertView.findViewById(R.id.size);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            // Reset the visibility
            holder.folderName.setVisibility(View.GONE);
            // Rows are recycled. The name and date views are hidden first so a row that showed a
            // file does not keep its fields when it is reused for a folder.
            holder.fileName.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);

            // A folder row shows only the folder name and its entry count in the size field. A
            // file row shows the icon, name, date and size.
            if (f.isDirectory()) {
                holder.folderName.setVisibility(View.VISIBLE);

                holder.icon.setImageResource(R.drawable.file_picker_list_folder);

                holder.folderName.setText(f.getName());

                int itemCount = countItems(f);
                holder.size.setText(context.getResources().getQuantityString(R.plurals.file_picker_items,
                        itemCount, itemCount));
            } else {
                final String path = f.getPath();
                if (!TextUtils.isEmpty(path)) {
                    // TIFF files always get the picture icon and never go to the thumbnail loader.
                    if (ImageUtil.isTiffFile(path)) {
                        holder.icon.setImageResource(R.drawable.filetype_pic);
                    } else if (FileUtils.hasThumbnail(path)) {
                        // Asks for a thumbnail the size of the list icon dimension. The view's
                        // current width and height are used only if its context or resources are
                        // missing.
                        if (convertView.getContext() != null && convertView.getContext().getResources() != null) {
                            int dimension = (int) convertView.getContext().getResources().getDimension(R.dimen.file_picker_list_item_icon_size);
                            listIconLoader.loadImage(Uri.encode(f.getPath()), holder.icon, dimension, dimension);
                        } else {
                            listIconLoader.loadImage(Uri.encode(f.getPath()), holder.icon, holder.icon.getWidth(), holder.icon.getHeight());
                        }
                    } else {
                        holder.icon.setImageResource(FileUtils.getFileIcon(f.getPath()));
                    }
                    holder.fileName.setVisibility(View.VISIBLE);
                    holder.date.setVisibility(View.VISIBLE);

                    holder.fileName.setText(f.getName());

                    holder.date.setText(TimeFormatter2.format(context, f.lastModified(),
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

                    holder.size.setText(FileUtils.formatFileSize(context, f.length()));
                }
            }
            return convertView;
        }

        /**
         * Check if the directory contains file with given name
         *
         * @param name
         * @return true if the file exists; false otherwise
         */
        protected final boolean containsFileNamed(final String name) {
            // A linear scan of the files now listed, with exact case-sensitive name matches. For
            // example, "Report.csv" does not match "report.csv".
            for (File f : files) {
                if (TextUtils.equals(f.getName(), name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Files stored in internal storage/sdcard can span through several physical drives
     * on a device and also might reference mount paths because of the nature of virtual filesystem.
     * <p/>
     * To avoid those complexities and unwanted listed paths, we only list those that meet two of the conditions below:
     * <p/>
     * 1.Have path that is different from default, so it suggests that it is an extra drive
     * 2.Volume is marked as mounted AND readwrite so it is accessible by the app
     *
     * @param externalStorage label used as the key of the found volume
     * @return map from the label to the found volume path, empty if none was found
     */
    private static LinkedHashMap<String, String> findExternalVolumes(String externalStorage) {
        // At most one entry, always under the given label. The known paths are tried first, and
        // the mount table is read only if none of them can be listed.
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        ArrayList<String> extSdCardPaths = new ArrayList<String>();

        //Look for some common paths
        extSdCardPaths.add("/mnt/extSdCard/");
        extSdCardPaths.add("/mnt/external_sd/");
        extSdCardPaths.add("/storage/extSdCard/");
        extSdCardPaths.add("/storage/external_SD/");
        extSdCardPaths.add("/storage/ext_sd/");
        extSdCardPaths.add("/storage/removable/sdcard1/");
        extSdCardPaths.add("/storage/sdcard0/external_sdcard/");
        extSdCardPaths.add("/mnt/sdcard/external_sd/");
        extSdCardPaths.add("/storage/sdcard1/");
        extSdCardPaths.add("/mnt/media_rw/sdcard1/");
        extSdCardPaths.add("/removable/microsd/");
        extSdCardPaths.add("/mnt/emmc/");
        //Test paths
        for (int i = 0; i < extSdCardPaths.size(); i++) {
            // listFiles is non-null only for an existing, readable folder. The first such
            // candidate wins, and the loop stops there.
            if ((new File(extSdCardPaths.get(i)).listFiles()) != null) {
                result.put(externalStorage, extSdCardPaths.get(i));
                break; // only add the first readable path
            }
        }

        //If such a path is not already pushed, try parsing through the mount dump
        //Parse data from mounted result
        if (result.size() <= 0) {
            // Output of the mount command, with errors merged in, built up in 1024-byte chunks. If
            // running it fails, the error is logged and the buffer stays empty, which finds
            // nothing.
            String buffer = "";
            try {
                Process process = new ProcessBuilder().command("mount")
                        .redirectErrorStream(true).start();
                // Waits for the command to exit before its output is read.
                process.waitFor();
                InputStream is = process.getInputStream();
                byte[] dataBytes = new byte[1024];
                int count;
                // Each chunk is decoded with the platform default charset and appended.
                while ((count = is.read(dataBytes)) != -1) {
                    buffer = buffer + new String(dataBytes, 0, count);
                }
                is.close();
            } catch (Exception e) {
                AppLogger.logError(e);
            }

            // Keeps lines that mention vold, one of the listed filesystems and rw,
            // case-insensitively, and drops lines containing "asec".
            final String[] lines = buffer.split("\n");
            for (String line : lines) {
                if (!line.toLowerCase(Locale.US).contains("asec") && line
                        .matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    final StringTokenizer st = new StringTokenizer(line, " ");
                    while (st.hasMoreElements()) {
                        // Only tokens that start with "/" and do not contain "vold" are tested.
                        // For a line "/dev/block/vold/1 /mnt/usb vfat rw", the first token is
                        // skipped, "/mnt/usb" is tested, and "vfat" and "rw" are ignored.
                        String paths = st.nextToken();
                        //Check path veracity
                        if (paths.startsWith("/") && !paths.toLowerCase(Locale.US).contains("vold")) {
                            final File file = new File(paths);
                            // A path is kept only if it can be listed and is not the default
                            // external storage folder.
                            if ((file.listFiles()) != null) {
                                // check if this is the default folder
                                if (!file.getPath().equals(Environment.getExternalStorageDirectory().toString())) {
                                    // Later matches replace earlier ones under the same key, so
                                    // the last qualifying mount point is returned.
                                    result.put(externalStorage, paths);
                                }
                            }
                        }
                    }
                }
            }
        }
        // An empty map means no volume was found, so the type filter shows only the public folders
        // and the null entry.
        return result;
    }
}
