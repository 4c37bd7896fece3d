package com.welbetia.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.google.common.base.Optional;

/**
 * Wraps a list adapter for a list whose rows can be tapped and selected: each row of the wrapped
 * adapter is put in a frame of its own (the frame carries the selection state; unwrap gives the
 * row back), taps go to the item click listener, and the wrapped adapter's changes and life
 * cycle are passed through. With a prefetch count, showing a row also asks the wrapped adapter
 * for the item that many rows further, so a paged list loads ahead.
 */
public class MemberListAdapter extends BaseAdapter {

    /** Told of a tap (or a long press) on a row. */
    public interface ItemClickListener {
        void onItemClick(View view, int position, boolean longClick);
    }

    public final ListAdapter wrapped;
    private final Context context;

    /** A ListView choice mode, such as {@link AbsListView#CHOICE_MODE_MULTIPLE_MODAL}. */
    public int mode = AbsListView.CHOICE_MODE_NONE;
    public int choiceMode = AbsListView.CHOICE_MODE_NONE;
    public Optional<ItemClickListener> itemClickListener = Optional.absent();
    public boolean itemClickEnabled = true;
    public boolean itemLongClickEnabled = true;
    public int prefetchCount;

    private boolean registered;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MemberListAdapter(Context context, ListAdapter wrapped) {
        this.context = context;
        this.wrapped = wrapped;
        register();
    }

    /** The row inside a frame made by this adapter, or the view itself if it is not one. */
    public static View unwrap(View view) {
        if (view instanceof RowFrame && ((RowFrame) view).getChildCount() > 0) {
            return ((RowFrame) view).getChildAt(0);
        }
        return view;
    }

    public void register() {
        if (!registered) {
            wrapped.registerDataSetObserver(observer);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            wrapped.unregisterDataSetObserver(observer);
            registered = false;
        }
    }

    public void resume() {
        register();
        if (wrapped instanceof BindingAdapter) {
            ((BindingAdapter<?>) wrapped).resume();
        }
    }

    public void pause() {
        if (wrapped instanceof BindingAdapter) {
            ((BindingAdapter<?>) wrapped).pause();
        }
    }

    /** Stops the wrapped adapter and no longer follows its changes. */
    public void dispose() {
        pause();
        unregister();
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RowFrame frame = convertView instanceof RowFrame ? (RowFrame) convertView : new RowFrame(context);
        final View oldRow = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
        final View row = wrapped.getView(position, oldRow, frame);
        if (row != oldRow) {
            frame.removeAllViews();
            if (row.getParent() instanceof ViewGroup) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
            frame.addView(row);
        }
        frame.position = position;
        if (prefetchCount > 0 && position + prefetchCount < wrapped.getCount()) {
            wrapped.getItem(position + prefetchCount);
        }
        return frame;
    }

    /**
     * The frame a row sits in; it passes taps to the item click listener when that is set and
     * clicks are enabled.
     */
    final class RowFrame extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
        int position;

        RowFrame(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // drawn over the row, so a ticked row shows whatever background the row paints
            setForeground(context.getDrawable(com.zennonix.app.R.drawable.list_row_activated));
        }

        @Override
        public void addView(View child) {
            super.addView(child);
            if (itemClickListener.isPresent()) {
                child.setOnClickListener(this);
                child.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (itemClickEnabled && itemClickListener.isPresent()) {
                itemClickListener.get().onItemClick(v, position, false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickEnabled && itemClickListener.isPresent()) {
                itemClickListener.get().onItemClick(v, position, true);
                return true;
            }
            return false;
        }
    }

    /**
     * How long, in milliseconds, the screen wants changes of its rows to take when it animates
     * them (the group pictures screen asks for 200); the adapter itself does not animate.
     */
    public long duration;
}
