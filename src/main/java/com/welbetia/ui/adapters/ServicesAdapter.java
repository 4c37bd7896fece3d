package com.welbetia.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.store.dataobjects.ServiceItem;
import com.welbetia.ui.widget.ServiceItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The services of the discover page, redrawn whenever their source changes.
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

    private final Context context;
    private final Result<List<ServiceItem>> source;
    private final List<ServiceItem> items = new ArrayList<>();

    private final ChangeListener sourceListener = new ChangeListener() {
        @Override
        public void onChange() {
            reload();
        }
    };

    static final class ServiceViewHolder extends RecyclerView.ViewHolder {
        final ServiceItemView view;

        ServiceViewHolder(ServiceItemView view) {
            super(view);
            this.view = view;
        }
    }

    public ServicesAdapter(Context context, RecyclerView recyclerView, Result<List<ServiceItem>> source) {
        this.context = context;
        this.source = source;
        source.addListener(sourceListener);
        reload();
    }

    /**
     * Reads the services again; while they cannot be read the shown ones stay.
     */
    void reload() {
        List<ServiceItem> services;
        try {
            services = source.get();
        } catch (TaskException e) {
            return;
        }
        items.clear();
        if (services != null) {
            items.addAll(services);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ServiceViewHolder holder = new ServiceViewHolder(new ServiceItemView(context));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(items.get(position), holder.view);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        holder.view.setServiceItem(items.get(position));
    }
}
