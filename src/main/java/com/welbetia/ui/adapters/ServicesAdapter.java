/*
 * Keeps the discover page's services in a private list that the monitor task fills. Each run reads
 * the items Result, replaces the shown list with its contents and redraws every row. Rows are
 * ServiceItemViews built in code. Clicks go to the public onItemClickListener along with the
 * service and its view. getItem, getItemCount and binding all read the shown list, so the list
 * stays empty until the monitor has run.
 */
package com.welbetia.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.store.dataobjects.ServiceItem;
import com.welbetia.ui.widget.ServiceItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The services of the discover page; its monitor redraws them whenever their source changes.
 */
public final class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ServiceViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ServiceItem serviceItem, ServiceItemView serviceItemView);
    }

    public OnItemClickListener onItemClickListener;
    /**
     * True when the list is laid out as a grid.
     */
    public boolean gridMode;

    /**
     * Where the services come from.
     */
    public final Result<List<ServiceItem>> items;

    /**
     * Reads the services and redraws the list, again whenever they change, while active.
     */
    public final BackgroundTask monitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            // A null result empties the list instead of failing.
            List<ServiceItem> services = items.get();
            shown.clear();
            if (services != null) {
                shown.addAll(services);
            }
            // Every row is redrawn because the new list may differ from the old one in both length
            // and order.
            notifyDataSetChanged();
        }
    };

    private final Context context;
    /**
     * The copy that rows are drawn from; only the monitor replaces its contents.
     */
    private final List<ServiceItem> shown = new ArrayList<>();

    static final class ServiceViewHolder extends RecyclerView.ViewHolder {
        final ServiceItemView view;

        ServiceViewHolder(ServiceItemView view) {
            super(view);
            this.view = view;
        }
    }

    public ServicesAdapter(Context context, RecyclerView recyclerView, Result<List<ServiceItem>> items) {
        this.context = context;
        this.items = items;
    }

    public ServiceItem getItem(int position) {
        return shown.get(position);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ServiceViewHolder holder = new ServiceViewHolder(new ServiceItemView(context));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a recycled holder reports the row it now
                // shows. The click is dropped on NO_POSITION, which happens while a change is
                // pending, and also when no listener is set.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(shown.get(position), holder.view);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        holder.view.setServiceItem(shown.get(position));
    }
}
