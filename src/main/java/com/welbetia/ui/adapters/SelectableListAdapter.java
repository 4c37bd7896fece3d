package com.welbetia.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.AppLogger;
import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter whose rows can be selected: each row is drawn by a BindableItem, and a
 * selected row's view is activated. The selection is kept by item, so it survives a change of
 * the list's order or filter.
 */
public abstract class SelectableListAdapter<T> extends RecyclerView.Adapter<SelectableListAdapter.Holder> {

    /** Holds the BindableItem that draws one row. */
    public static final class Holder extends RecyclerView.ViewHolder {
        final BindableItem<Object> item;

        Holder(View itemView, BindableItem<Object> item) {
            super(itemView);
            this.item = item;
        }
    }

    protected final Context context;
    protected final RecyclerView recyclerView;
    private final List<T> selected = new ArrayList<T>();

    public SelectableListAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    /** The BindableItem that draws rows of this view type. */
    public abstract BindableItem<T> createViewHolder(int viewType);

    /** The item at the position; null when there is none. */
    public abstract T getItemAt(int position);

    @Override
    @SuppressWarnings("unchecked")
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        BindableItem<Object> item = (BindableItem<Object>) createViewHolder(viewType);
        return new Holder(item.createView(LayoutInflater.from(context), parent), item);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        T item = getItemAt(position);
        try {
            holder.item.bind(item, position);
        } catch (TaskException e) {
            AppLogger.logError(e, "row %d not bound", position);
        }
        holder.itemView.setActivated(item != null && selected.contains(item));
        // the row's box shows the selection
        ((android.widget.CompoundButton) holder.itemView.findViewById(com.zennonix.app.R.id.select_contact_checkbox)).setChecked(holder.itemView.isActivated());
    }

    @Override
    public void onViewRecycled(Holder holder) {
        holder.item.recycle();
    }

    /**
     * Selects the item at the position, or unselects it if it was selected.
     *
     * @return whether the item is selected now; false when there is no item there
     */
    public boolean toggleSelection(int position) {
        T item = getItemAt(position);
        if (item == null) {
            return false;
        }
        boolean nowSelected;
        if (selected.contains(item)) {
            selected.remove(item);
            nowSelected = false;
        } else {
            selected.add(item);
            nowSelected = true;
        }
        notifyItemChanged(position);
        return nowSelected;
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** The selected items, in the order they were selected. */
    public List<T> getSelectedItems() {
        return new ArrayList<T>(selected);
    }
}
