package com.welbetia.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.ui.messages.BubbleHandler;

/**
 * RecyclerView adapter whose rows are {@link BindableItem}s: a subclass gives the items, their
 * ids and view types, and creates the BindableItem for a view type.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseListAdapter.ItemHolder<T>> {

    protected final Context context;
    protected final RecyclerView listView;
    private final LayoutInflater inflater;

    public BaseListAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.listView = recyclerView;
        this.inflater = LayoutInflater.from(context);
        setHasStableIds(true);
    }

    public abstract T getItem(int position);

    /**
     * While a list shows the adapter, it watches what its item count reads (the lists and
     * values the rows come from): when one of them changes, the rows are drawn again.
     */
    private final BackgroundTask countMonitor = new BackgroundTask() {
        private boolean counted;

        @Override
        protected void run() throws TaskException {
            getItemCount();
            if (counted) {
                notifyDataSetChanged();
            }
            counted = true;
        }
    };

    private final Runnable startCountMonitor = new Runnable() {
        @Override
        public void run() {
            countMonitor.start();
        }
    };

    /** The watch starts once the screen that set the adapter has set itself up. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.post(startCountMonitor);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeCallbacks(startCountMonitor);
        countMonitor.stop();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /** Makes the row of a view type. */
    public abstract BindableItem<T> createItem(int viewType);

    @Override
    public ItemHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        final BindableItem<T> item = createItem(viewType);
        final View view = item.createView(inflater, parent);
        // The views a message row names as its bubble open the list's context menu on a long-press.
        if (item instanceof BubbleHandler) {
            for (View bubbleView : ((BubbleHandler) item).getViews()) {
                bubbleView.setLongClickable(true);
            }
        }
        return new ItemHolder<>(view, item);
    }

    /**
     * A row whose data can't be had yet (TaskException) stays as recycled until the list
     * changes again.
     */
    @Override
    public void onBindViewHolder(ItemHolder<T> holder, int position) {
        try {
            holder.item.bind(getItem(position), position);
        } catch (TaskException e) {
            // Pending data: the row is bound again on the next change.
        }
    }

    @Override
    public void onViewRecycled(ItemHolder<T> holder) {
        holder.item.recycle();
    }

    public static final class ItemHolder<T> extends ItemViewHolder {
        public final BindableItem<T> item;

        ItemHolder(View view, BindableItem<T> item) {
            super(view);
            this.item = item;
        }
    }

    /** The item at the position, as the rows bind it. */
    public Object getItemValue(int position) {
        return getItem(position);
    }
}
