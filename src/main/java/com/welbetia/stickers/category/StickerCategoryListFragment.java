/*
 * Shows the sticker store's categories as one text row each, and opens a category's details screen
 * when its row is tapped. onCreate makes a default fetcher unless one is already set. onCreateView
 * builds the views and an adapter over the categories field, then calls load. load switches the
 * loading and error panels and fills the list from the fetch result. The retry button calls load
 * again.
 */
package com.welbetia.stickers.category;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.store.config.GoodsEndpoints;
import com.welbetia.store.http.FetchCallback;
import com.welbetia.ui.activities.StickerCategoryDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The category tab of the sticker store: the store's categories, each opening its packs.
 */
public final class StickerCategoryListFragment extends Fragment {

    /**
     * Package-visible, and onCreate replaces it only while it is null, so a fetcher assigned
     * before onCreate is kept.
     */
    StickerCategoryFetcher fetcher;
    /**
     * The adapter's backing list, kept across view recreation and refilled only in onSuccess.
     */
    private final List<StickerCategory> categories = new ArrayList<>();
    private View loadingContainer;
    private View errorContainer;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public static StickerCategoryListFragment newInstance() {
        return new StickerCategoryListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fetcher == null) {
            fetcher = new StickerCategoryFetcher(GoodsEndpoints.getBaseUrl(), GsonConverterFactory.create(), new OkHttpClient());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sticker_category_list, container, false);
        loadingContainer = root.findViewById(R.id.loading_container);
        errorContainer = root.findViewById(R.id.server_unavailable_container);
        ((TextView) root.findViewById(R.id.server_unavailable_title)).setText(getString(
                R.string.sticker_store_server_unavailable_message, getString(R.string.sticker_store_collection_category_stickers)));
        root.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        RecyclerView list = (RecyclerView) root.findViewById(R.id.featured_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each bind captures its own category in the click listener, so a recycled row
                // opens the category it now shows.
                final StickerCategory category = categories.get(position);
                ((TextView) holder.itemView).setText(category.name);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getActivity returns null once the fragment is detached; the tap is then
                        // ignored.
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            startActivity(StickerCategoryDetailsActivity.newIntent(activity, category.slug, category.name));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return categories.size();
            }
        };
        list.setAdapter(adapter);
        load();
        return root;
    }

    /**
     * May run more than once, for example on retry. Each call shows loading, hides the error panel
     * and starts its own fetch. Overlapping calls each update the views when they answer.
     */
    void load() {
        loadingContainer.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        fetcher.fetch(new FetchCallback<List<StickerCategory>>() {
            @Override
            public void onSuccess(List<StickerCategory> result) {
                // The answer can arrive after the fragment has been removed; the views and adapter
                // are then left alone.
                if (!isAdded()) {
                    return;
                }
                loadingContainer.setVisibility(View.GONE);
                // The result replaces the list instead of being appended, so a second load adds no
                // duplicates.
                categories.clear();
                categories.addAll(result);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorId) {
                if (!isAdded()) {
                    return;
                }
                // Categories loaded earlier stay in the list on failure; only the panels change.
                loadingContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
            }
        });
    }
}
