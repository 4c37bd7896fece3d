package com.welbetia.ui.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A list whose rows can be selected: a long press starts an action mode with that row selected,
 * then taps add or remove rows, and the mode ends when nothing is selected any more. Outside the
 * action mode a tap is an item click. Subclasses give the action mode's menu and actions.
 */
public abstract class SelectableAdapter<T> extends BaseListAdapter<T> implements ActionMode.Callback {

    private final Set<T> selected = new LinkedHashSet<>();
    protected ActionMode actionMode;

    public SelectableAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
    }

    /** A tap on a row while no action mode runs. */
    protected void onItemClick(Object item) {
    }

    public List<T> getSelectedItems() {
        return new ArrayList<>(selected);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public boolean isSelected(T item) {
        return selected.contains(item);
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    void onRowClick(T item) {
        if (actionMode == null) {
            onItemClick(item);
            return;
        }
        toggle(item);
    }

    boolean onRowLongClick(T item) {
        if (actionMode == null && context instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) context).startSupportActionMode(this);
        }
        if (actionMode == null) {
            return false;
        }
        if (!selected.contains(item)) {
            toggle(item);
        }
        return true;
    }

    private void toggle(T item) {
        if (!selected.remove(item)) {
            selected.add(item);
        }
        notifyDataSetChanged();
        if (selected.isEmpty()) {
            finishActionMode();
        } else if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selected.size()));
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        clearSelection();
    }

    /**
     * A row of a selectable list: a subclass creates its view (setting rootView or view) and
     * then calls super.createView, and calls super.bind first when it binds. The row shows its
     * selection as the activated state.
     */
    public abstract class SelectableItem implements BindableItem<T> {
        protected View rootView;
        protected View view;
        private T item;

        @Override
        public View createView(LayoutInflater inflater, ViewGroup parent) {
            final View row = rootView != null ? rootView : view;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClick(item);
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onRowLongClick(item);
                }
            });
            return row;
        }

        @Override
        public void bind(T item, int position) throws TaskException {
            this.item = item;
            final View row = rootView != null ? rootView : view;
            row.setActivated(item != null && isSelected(item));
        }

        /** Empties the row's views when it is recycled. */
        public void clear() {
        }

        @Override
        public void recycle() {
            clear();
            item = null;
        }
    }
}
