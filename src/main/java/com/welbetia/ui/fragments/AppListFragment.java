/*
 * Picks a fetcher from the "type" argument and starts the fetch in onCreateView. The fetched apps
 * are handed to a new list adapter through its addApps. A tapped row goes from its holder to the
 * adapter's fragment and then to openDetails. openDetails starts the details screen with the
 * content type, the app id and the update-after-purchase flag. The fetchers are created in
 * onCreate, and the views are looked up in onCreateView, so the views exist only between that call
 * and the view's destruction.
 */
package com.welbetia.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.welbetia.store.config.GoodsEndpoints;
import com.welbetia.store.dataobjects.WebApp;
import com.welbetia.store.http.AppLinkFetcher;
import com.welbetia.store.http.FetchCallback;
import com.welbetia.store.http.SubscriptionsFetcher;
import com.welbetia.ui.AppStoreItemView;
import com.welbetia.ui.activities.AppDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The subscriptions, or the apps of a collection, of the store; tapping one opens its details.
 */
public final class AppListFragment extends StoreFragment {

    /**
     * Package-private and created in onCreate only when still null, so a fetcher assigned before
     * onCreate is kept.
     */
    AppLinkFetcher appLinkFetcher;
    SubscriptionsFetcher subscriptionsFetcher;

    View loadingView;
    RecyclerView listContainer;
    View placeholderView;

    /**
     * Shows the empty page: nothing is listed.
     */
    static void showEmptyState(AppListFragment fragment) {
        // Only reveals the placeholder; it leaves the loading view and the list as they are.
        fragment.placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * Missing arguments, a missing "type", or a value that is not a ContentType all fall back to
     * APP.
     */
    private ContentType getContentType() {
        Bundle args = getArguments();
        Object type = args == null ? null : args.getSerializable("type");
        return type instanceof ContentType ? (ContentType) type : ContentType.APP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fetchers use the same base URL and a Gson converter, each with its own
        // OkHttpClient.
        if (subscriptionsFetcher == null) {
            subscriptionsFetcher = new SubscriptionsFetcher(GoodsEndpoints.getBaseUrl(), GsonConverterFactory.create(), new OkHttpClient());
        }
        if (appLinkFetcher == null) {
            appLinkFetcher = new AppLinkFetcher(GoodsEndpoints.getBaseUrl(), GsonConverterFactory.create(), new OkHttpClient());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_list, container, false);
        loadingView = root.findViewById(R.id.app_list_loading);
        placeholderView = root.findViewById(R.id.app_list_placeholder);
        listContainer = (RecyclerView) root.findViewById(R.id.app_list);
        listContainer.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // A new, empty adapter is made each time the view is created, and a new fetch follows, so
        // a recreated view starts over.
        final AppListAdapter adapter = new AppListAdapter(this);
        listContainer.setAdapter(adapter);

        FetchCallback<List<WebApp>> callback = new FetchCallback<List<WebApp>>() {
            @Override
            public void onSuccess(List<WebApp> apps) {
                adapter.addApps(apps);
            }

            @Override
            public void onFailure(int errorId) {
                // A failure is passed on as null, which adds no items; the error id is not used.
                adapter.addApps(null);
            }
        };
        // Any type other than SUBSCRIPTION, including the APP fallback, fetches a collection's
        // apps using the "collectionId" extra of the hosting activity's intent.
        if (getContentType() == ContentType.SUBSCRIPTION) {
            subscriptionsFetcher.fetch(callback);
        } else {
            appLinkFetcher.fetch(getActivity().getIntent().getStringExtra("collectionId"), callback);
        }
        return root;
    }

    final void openDetails(WebApp app) {
        FragmentActivity activity = getActivity();
        // After detach there is no activity to build the intent with, so the tap is ignored.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, AppDetailsActivity.class);
        // SUBSCRIPTION maps to SUBSCRIPTION; every other type maps to APPLINK.
        intent.putExtra("type", getContentType() == ContentType.SUBSCRIPTION
                ? AppDetailsActivity.AppDetailsType.SUBSCRIPTION : AppDetailsActivity.AppDetailsType.APPLINK);
        intent.putExtra("app_id", app.getId());
        Bundle args = getArguments();
        // False when there are no arguments or the key is absent.
        intent.putExtra("appUpdateAfterPurchase", args != null && args.getBoolean("updateAfterPurchase", false));
        startActivity(intent);
    }

    static final class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final AppStoreItemView view;
        final AppListAdapter adapter;

        AppViewHolder(AppStoreItemView view, AppListAdapter adapter) {
            super(view);
            this.view = view;
            this.adapter = adapter;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION appears while the row is being removed or before layout; a click then
            // does nothing.
            if (position != RecyclerView.NO_POSITION) {
                // The adapter position indexes items directly: tapping row 2 opens items.get(2).
                adapter.fragment.openDetails(adapter.items.get(position));
            }
        }
    }

    static final class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {
        final AppListFragment fragment;
        final List<WebApp> items = new ArrayList<>();

        AppListAdapter(AppListFragment fragment) {
            this.fragment = fragment;
        }

        boolean isAdded() {
            return fragment.isAdded();
        }

        /**
         * Appends a fetched page (null or empty when nothing came) and updates the page.
         */
        void addApps(List<WebApp> apps) {
            // Runs synchronously, before any items are appended, with the same list (possibly
            // null).
            new AppListLoadedRunnable(this, apps).run();
            // Apps are kept only when the list is non-null and the fragment is attached, so a
            // result arriving after detach is dropped. Two pages of 3 and 2 apps give 5 items.
            if (apps != null && isAdded()) {
                items.addAll(apps);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(new AppStoreItemView(parent.getContext()), this);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // The row at a position shows the app at the same index of items.
            holder.view.setApp(items.get(position));
        }
    }
}
