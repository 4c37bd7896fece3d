package com.welbetia.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.util.StringUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * Multi-select mode handler, supporting a generic combination of screen components
 * @param <T> The type of items in the list view
 */
public final class ContextualMenuHandler<T> {

    /**
     * Handler states
     */
    static final class ModeState {

        /** Contextual menu is not active. A click on the item will pass through to the listener.*/
        public static final int IDLE = 1;
        /** Contextual menu will start after the next click. */
        public static final int PENDING = 2;
        /*
         * Action mode has been started
         */
        public static final int STARTED = 4;
        /** Locked waiting for action mode to finish. */
        public static final int ACTIVE = 3;

        private static final int[] ALL_STATES = new int[] { IDLE, PENDING, STARTED, ACTIVE };

        protected ModeState() {
        }
    }

    /**
     * Action callback for defines callback methods by a user of the handler
     * @param <T> The type of items in list view
     */
    public interface ActionCallback<T> {

        /**
         * Add any contextual menu items required for the view
         * @param mode An action mode. Used to set the tag.
         * @param menu A menu to populate
         * @param selectedItems An array list of items that are checked
         */
        void populateMenu(ActionMode mode, Menu menu, ArrayList<T> selectedItems);

        /**
         * Pass menu item click event to the owner.
         * @param menuItem A menu item that was clicked
         * @param selectedItems An array list of items that are checked.
         * @return True if the menu should be dismissed, for example after an action is taken.
         */
        boolean onMenuItemClicked(MenuItem menuItem, ArrayList<T> selectedItems);

        /**
         * Pass list item click event to the owner. Called when action mode is not active.
         * @param item The item that was clicked.
         */
        void onItemClicked(T item);

        /**
         * Rows whose key matches the anchor's may join the selection. Two null keys count as a
         * match.
         */
        String itemKey(T item);
    }

    /**
     * List controller interface for defines the controller for a list view.
     * @param <T> The type of items in a list view
     */
    public interface ListController<T> {

        void setChoiceMode(int mode);

        int getChoiceMode();

        /**
         * Sets the checked state of the specified position. If the item at the position is not checkable it will be ignored.
         */
        void setChecked(int position, boolean value);

        /**
         * False if the item should not allow any selection. This prevents an item from anchoring the contextual screen
         */
        boolean isItemEnabled(int position);

        void setOnItemClickListener(AdapterView.OnItemClickListener listener);

        void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener);

        void checkRange(int fromPosition, int toPosition);

        int getCheckedCount();

        T getItem(int position);

        ArrayList<T> getCheckedItems();

        void uncheckAll();

        void clearChoices();

        void invalidateViews();
    }

    ActionCallback<T> menuHost;
    /**
     * -1 means no anchor. isSameAsAnchor then matches every row.
     */
    public int anchorPosition;
    Activity activity;
    ActionMode actionMode;
    /**
     * Holds one ModeState value, compared only by equality, so the numbers' order means nothing.
     * ACTIVE is set from outside through setActive and makes this handler swallow taps.
     */
    int modeState;
    public ListController<T> listController;
    ContextualMenuHandler blockingHandler;
    View decorView;
    /**
     * Saved at construction on Lollipop and later, and restored when the action mode ends. Stays
     * null on older versions.
     */
    Integer statusBarColor;

    /**
     * Shows a title on the running action mode (the host calls it from populateMenu); nothing
     * while no mode runs.
     */
    public void setTitle(CharSequence title) {
        if (actionMode != null) {
            actionMode.setTitle(title);
        }
    }

    /**
     * Drops the activity, host and list listeners so they can be collected. Any event that still
     * arrives finds listController null and does nothing.
     */
    public void release() {
        activity = null;
        blockingHandler = null;
        if (listController != null) {
            listController.setOnItemClickListener(null);
            listController.setOnItemLongClickListener(null);
            listController = null;
        }
        menuHost = null;
    }

    /**
     * Initializes the handler and sets mode.
     * @param activity The activity.
     * @param callback The callback receiving the events.
     * @param listView The list view being controlled.
     * @param toolBarId The id of the toolbar that starts the action mode.
     */
    public ContextualMenuHandler(final Activity activity, ActionCallback<T> callback, final AbsListView listView, final int toolBarId) {
        // Activity class name, used only to name the screen in the out-of-range report below.
        final String doNotObfusTag = activity.getClass().getCanonicalName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.statusBarColor = activity.getWindow().getStatusBarColor();
        }

        final ListController<T> tempListController = new ListController<T>() {

            @Override
            public void checkRange(final int fromPosition, final int toPosition) {
                // Deferred to a later pass of the current thread's looper. Both ends are
                // inclusive: checkRange(2, 4) checks rows 2, 3 and 4.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        for (int index = fromPosition; index <= toPosition; ++index) {
                            listView.setItemChecked(index, true);
                        }
                        if (actionMode != null && modeState != ModeState.IDLE) {
                            actionMode.invalidate();
                        }
                    }
                });
            }

            @Override
            public void setChoiceMode(final int mode) {
                listView.setChoiceMode(mode);
            }

            @Override
            public int getChoiceMode() {
                return listView.getChoiceMode();
            }

            @Override
            public boolean isItemEnabled(final int position) {
                return ((ListAdapter) listView.getAdapter()).isEnabled(position);
            }

            @Override
            public void setChecked(final int position, final boolean value) {
                listView.setItemChecked(position, value);
            }

            @Override
            public void setOnItemLongClickListener(final AdapterView.OnItemLongClickListener listener) {
                listView.setOnItemLongClickListener(listener);
            }

            @Override
            public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
                listView.setOnItemClickListener(listener);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T getItem(final int position) {
                // Returns null instead of throwing when there is no adapter or the position is out
                // of range. The out-of-range case is reported to Crashlytics. Callers must handle
                // null.
                T controller = null;

                if (listView.getAdapter() == null) {
                    UiLogger.logDebug("IBbmContextualMenuList#getItemAtPosition(int): adapter retrieved from the AbsListView is null");
                } else if (position >= 0 && position < ((ListAdapter) listView.getAdapter()).getCount()) {
                    return (T) listView.getItemAtPosition(position);
                } else {
                    final String message = "IBbmContextualMenuList#getItemAtPosition(pos): IndexOutOfBoundsException thrown in Activity: "
                            + doNotObfusTag + ". Invalid index: " + position + ", size is: "
                            + ((ListAdapter) listView.getAdapter()).getCount();
                    Crashlytics.logException(new IndexOutOfBoundsException(message));
                }
                return controller;
            }

            @Override
            public int getCheckedCount() {
                return listView.getCheckedItemCount();
            }

            @Override
            public ArrayList<T> getCheckedItems() {
                ArrayList<T> checkedItems = new ArrayList<>();
                if (listView != null) {
                    SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();

                    if (checkedItemPositions != null) {
                        for (int i = 0; i < checkedItemPositions.size(); i++) {
                            int index = checkedItemPositions.keyAt(i);
                            // The array can hold entries whose value is false, so only true
                            // entries count. Null items are dropped, so the list may be shorter
                            // than getCheckedCount().
                            if (checkedItemPositions.valueAt(i)) {
                                T checkedItem = getItem(index);
                                if (checkedItem != null) {
                                    checkedItems.add(checkedItem);
                                }
                            }
                        }
                    }
                }
                return checkedItems;
            }

            @Override
            public void uncheckAll() {
                SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                if (checkedItemPositions != null) {
                    for (int i = 0; i < checkedItemPositions.size(); i++) {
                        int index = checkedItemPositions.keyAt(i);
                        listView.setItemChecked(index, false);
                    }
                }
            }

            @Override
            public void clearChoices() {
                listView.clearChoices();
            }

            @Override
            public void invalidateViews() {
                listView.invalidateViews();
            }
        };
        this.menuHost = callback;
        this.activity = activity;
        anchorPosition = -1;
        listController = tempListController;
        // No choice mode at first, so plain taps do not check rows until a long-press switches to
        // single choice.
        listController.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        modeState = ModeState.IDLE;
        decorView = this.activity.getWindow().getDecorView();

        listController.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                boolean result = false;

                if (listController == null) {
                    result = false;
                }
                else {
                    // A long-press arms PENDING unless a mode is already STARTED. Single choice
                    // lets the anchor row show as checked.
                    if (modeState != ModeState.STARTED) {
                        modeState = ModeState.PENDING;
                        listController.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE); // for radio button
                    }

                    // toolBarId must name a toolbar in this activity. It is looked up on every
                    // long-press.
                    Toolbar myToolbar = (Toolbar) ContextualMenuHandler.this.activity.findViewById(toolBarId);

                    // Disabled rows consume the long-press and drop a pending start back to IDLE,
                    // so they never become the anchor.
                    if (!listController.isItemEnabled(position)) {
                        if (modeState != ModeState.STARTED) {
                            modeState = ModeState.IDLE;
                        }
                        result = true;
                    }
                    else if (!isSameAsAnchor(position)) {
                        result = true;
                    }
                    else {
                        anchorPosition = position;
                        listController.setChecked(position, true);
                        if (modeState != ModeState.STARTED) {
                            // onCreateActionMode decides whether the mode really starts. Once the
                            // mode is STARTED, a new anchor only refreshes the menu.
                            myToolbar.startActionMode(actionModeCallback);
                        }
                        else {
                            if (actionMode != null) {
                                actionMode.invalidate();
                            }
                        }

                        result = true;
                    }
                }

                return result;
            }
        });

        listController.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (listController != null) {
                    // Idle taps pass through. The row is unchecked first because the choice mode
                    // may still be single after a long-press that did not start a mode.
                    if (modeState == ModeState.IDLE) {
                        listController.setChecked(position, false);
                        if (menuHost != null) {
                            menuHost.onItemClicked((T) listController.getItem(position));
                        }
                    } else if (!isSameAsAnchor(position) || modeState == ModeState.ACTIVE) {
                        listController.setChecked(position, false);
                        if (listController.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
                            listController.setChecked(anchorPosition, true);

                        }
                    } else {
                        // Reached only for rows whose key matches the anchor's, and never while
                        // ACTIVE.
                        if (actionMode != null) {
                            // In single choice mode a click on the anchor finishes the action mode, other clicks move the anchor.
                            if ((listController.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE && position == anchorPosition) || !isSameAsAnchor(position)) {
                                actionMode.finish();
                            } else {
                                anchorPosition = position;
                                actionMode.invalidate();
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Sets the given handler as the target of the current handler. When the action mode of the current handler is prepared or
     * destroyed, the target is set active or inactive.
     * @param target new handler to be set as the blocking menu handler
     */
    public void setBlockingHandler(ContextualMenuHandler target) {
        // A null target is logged and ignored, and any earlier target is kept.
        if (target != null) {
            blockingHandler = target;
        }
        else {
            UiLogger.logError("blockOtherBbmContextualMenuHandler target is null");
        }
    }

    public void setActive(boolean active) {
        // Ignored while this handler's own mode is pending or started, so another handler cannot
        // knock a running mode into ACTIVE or IDLE.
        if (isInActionMode()) {
            UiLogger.logWarning("should not change the action mode status when handler has been in action mode");
        }
        else {
            modeState = active ? ModeState.ACTIVE : ModeState.IDLE;
        }
    }

    /**
     * @return UI is in multi-select mode or about to start it
     */
    public boolean isInActionMode() {
        // True only for PENDING and STARTED.
        return modeState == ModeState.ACTIVE || modeState == ModeState.IDLE ? false : true;
    }

    /**
     * Sets the choice mode of the list being controlled.
     * @param mode The list selection mode.
     */
    public void setChoiceMode(final int mode) {
        listController.setChoiceMode(mode);
    }

    /**
     * @param pos A position in a list view
     * @return true if the item has the same key as the anchor item
     */
    boolean isSameAsAnchor(final int pos) {
        // Defaults to a match: no anchor, no host, or a null item on either side all count as the
        // same. Only an IndexOutOfBoundsException counts as different.
        boolean result = true;

        if (anchorPosition != -1 && menuHost != null) {
            try {
                T item = listController.getItem(pos);
                T anchorItem = listController.getItem(anchorPosition);

                if (item != null && anchorItem != null) {
                    String key = menuHost.itemKey(item);
                    String anchorKey = menuHost.itemKey(anchorItem);
                    // Keys match when both are null, when they are the same object, or when they
                    // are equal strings. One null and one non-null key differ.
                    if (key != anchorKey && (key == null || anchorKey == null || !key.equals(anchorKey))) {
                        result = false;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                UiLogger.logDebug(ex, "Index out of bounds: pos=" + pos);
                result = false;
            }
        }

        return result;
    }

    /**
     * Sets the context menu header to the given text if it is not null or empty.
     * @param name the text to display in the header
     */
    public void setHeaderTitle(final String name) {
        // Ignored for null or empty names and when no mode is running.
        if (!StringUtils.isEmpty(name) && actionMode != null && modeState != ModeState.IDLE) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.actionmode_header, null);
            InlineImageTextView actionbarTitle = (InlineImageTextView) v.findViewById(R.id.actionmode_name);
            actionbarTitle.setText(name);
            actionMode.setCustomView(v);
        }
    }

    public void finishActionMode() {
        if (actionMode != null && modeState != ModeState.IDLE) {
            actionMode.finish();
        }
    }

    public ArrayList<T> getCheckedItems() {
        return listController.getCheckedItems();
    }

    /**
     * Inflates the menu with items from the menu resource file. Tags the menu to prevent re-inflation.
     * @param menuItemIds the menu to inflate
     * @param mode the mode to tag and inflate with
     * @param menu the menuitem to add the options to
     */
    public static void inflateMenu(final Integer[] menuItemIds, final ActionMode mode, final Menu menu) {
        if (menuItemIds != null && mode != null && menu != null) {
            // The tag is compared by reference. Passing the same array again skips inflation,
            // while a new array with equal contents inflates again. onDestroyActionMode clears the
            // tag.
            if (mode.getTag() != menuItemIds) {
                MenuInflater inflater = mode.getMenuInflater();
                if (inflater != null) {
                    // Cleared first so items from an earlier array do not stay in the menu.
                    menu.clear();
                    for (Integer i : menuItemIds) {
                        inflater.inflate(i, menu);
                    }
                    mode.setTag(menuItemIds);
                }
            }
        }
    }

    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            // menuHost is called without a null check, so action modes must not start after
            // release().
            actionMode = mode;
            menuHost.populateMenu(mode, menu, getCheckedItems());
            boolean result = true;

            if (menu.size() == 0) {
                // Do not start the action mode when there is no menu item.
                modeState = ModeState.IDLE;
                anchorPosition = -1;
                actionMode = null;
                // Returning false makes the framework abandon the mode.
                result = false;
            }
            else {
                modeState = ModeState.STARTED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Recoloured for the mode. onDestroyActionMode restores the colour saved at
                    // construction.
                    activity.getWindow().setStatusBarColor(Alaska.getInstance().getResources().getColor(R.color.actionmode_background_dark));
                }
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Runs on start and after every invalidate(). The blocking handler is set ACTIVE each
            // time, and the menu is rebuilt from the current checks.
            actionMode = mode;
            boolean result = false;

            if (blockingHandler != null) {
                blockingHandler.setActive(true);
            }
            if (listController != null && modeState == ModeState.STARTED) {
                // Unchecking the last row ends the mode.
                if (listController.getCheckedCount() == 0) {
                    if (mode != null) {
                        mode.finish();
                        modeState = ModeState.IDLE;
                    }
                } else {
                    menuHost.populateMenu(mode, menu, getCheckedItems());
                    final int iconColorLight = ContextCompat.getColor(activity, R.color.white);
                    // Runs 50 ms later. The activity check skips the work if the screen has since
                    // been closed or released.
                    decorView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Swap the close button image for a light one once it is available.
                            if (activity != null && !activity.isFinishing()) {
                                Drawable icon = null;

                                if (activity.getResources().getBoolean(R.bool.is_right_to_left)) {
                                    icon = ContextCompat.getDrawable(activity, R.drawable.flip_back_button);
                                }
                                else {
                                    icon = ContextCompat.getDrawable(activity, R.drawable.ic_light_back);
                                }

                                ImageView view = (ImageView) activity.findViewById(R.id.action_mode_close_button);
                                if (view != null) {
                                    view.setImageDrawable(icon);
                                }

                                // Tint the overflow buttons of the action mode, found by their content description.
                                ArrayList<View> viewsWithDescription = new ArrayList<View>();
                                decorView.findViewsWithText(viewsWithDescription, "More Options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                                for (View vwd : viewsWithDescription) {
                                    // Overflow buttons whose grandparent is a Toolbar are left
                                    // untinted, so only the action mode's own overflow is
                                    // recoloured.
                                    if (vwd instanceof ImageView && !(vwd.getParent().getParent() instanceof Toolbar)) {
                                        ((ImageView) vwd).setColorFilter(iconColorLight);
                                    }
                                }
                            }
                        }
                    }, 50);
                }

                result = true;
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            if (listController != null && menuHost.onMenuItemClicked(item, getCheckedItems())) {
                finishActionMode();
            }
            // Always reports the click as handled. The mode ends only when the host returns true.
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {

            if (mode != null) {
                mode.finish();
                modeState = ModeState.IDLE;
                mode.setTag(null);
            }
            anchorPosition = -1;

            // Clears all checks and redraws the rows so no row keeps its check mark after the mode
            // ends.
            if (listController != null) {
                listController.uncheckAll();
                listController.clearChoices();
                listController.invalidateViews();
            }
            modeState = ModeState.IDLE;
            anchorPosition = -1;
            actionMode = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && statusBarColor != null) {
                activity.getWindow().setStatusBarColor(statusBarColor);
            }
            // Lets the other handler take taps again. setActive ignores this if that handler has a
            // mode of its own pending or started.
            if (blockingHandler != null) {
                blockingHandler.setActive(false);
            }
        }

    };

    /**
     * Whether a touch that ends on the list belongs to a long-press that is starting the
     * selection (and is then no tap on a row).
     */
    public boolean handleTouchUp() {
        return modeState == ModeState.PENDING;
    }

    /**
     * Adds a copy action to the contextual menu, which puts text on the clipboard; no text adds
     * nothing.
     */
    public static void addCopyAction(final String text, final ActionMode mode, final Menu menu) {
        if (StringUtils.isEmpty(text) || mode == null || menu == null) {
            return;
        }
        MenuItem copy = menu.add(Menu.NONE, R.id.menu_copy, Menu.NONE, android.R.string.copy);
        copy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        Alaska.getAppContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText(null, text));
                }
                mode.finish();
                return true;
            }
        });
    }
}
