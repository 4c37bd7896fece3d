/*
 * Lists the sticker packs of one collection or category, one page at a time, through
 * StickerPackPresenter. loadPacks runs when the view is created, on retry and when the adapter
 * reaches its last item, and the presenter pushes PackLoadState into onEvent. onEvent toggles the
 * error, retry and loading views and appends newly loaded packs, after which StickerPackLoadTask
 * marks the packs already purchased. Tapping a pack opens StickerDetailsActivity; when
 * updateAfterPurchase is set, a purchase result is passed up to the host activity, which then
 * finishes.
 */
package com.welbetia.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.analytics.StickerPackLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.model.DataStore;
import com.welbetia.model.PurchasedPack;
import com.welbetia.network.ConfigEntries;
import com.welbetia.store.dataobjects.WebStickerPack;
import com.welbetia.ui.activities.StickerDetailsActivity;
import com.welbetia.ui.adapters.StickerStoreAdapter;
import com.welbetia.ui.picker.PackLoadState;
import com.welbetia.ui.presenter.StickerPackPresenter;
import com.welbetia.ui.state.State;
import com.welbetia.ui.viewholders.StickerPackViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class StickerPackListFragment extends ListenerFragment implements StickerPackViewHolder.OnStickerPackClickListener {
    /**
     * Only one of categorySlug and collectionId is set, depending on which newInstance built the
     * fragment; the other stays null.
     */
    String categorySlug;
    String collectionId;
    StickerPackLogger analytics;
    StickerPackPresenter presenter;
    DataStore stickerPackManager;
    private FrameLayout loadingContainer;
    private LinearLayout serverUnavailableContainer;
    private TextView serverUnavailableRetryMessage;
    private Button retryButton;
    private RecyclerView stickerPacksGridView;
    /**
     * Shares the packs list reference with this fragment, so it must be reassigned whenever packs
     * is replaced.
     */
    private StickerPackAdapter adapter;

    private boolean updateAfterPurchase;
    private StickerPackLoadTask loadTask;
    /**
     * The latest list from the presenter's state; onEvent compares its size to detect new items,
     * and the load task marks purchases on it.
     */
    private List<WebStickerPack> packs;

    public static StickerPackListFragment newInstance(String collectionId, boolean updateAfterPurchase) {
        // The capacity of 1 is only an initial size, so the two entries put here still fit.
        Bundle bundle = new Bundle(1);
        bundle.putString("collectionId", collectionId);
        bundle.putBoolean("updateAfterPurchase", updateAfterPurchase);
        StickerPackListFragment fragment = new StickerPackListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static StickerPackListFragment newInstance(String categorySlug) {
        Bundle bundle = new Bundle(1);
        bundle.putString("category_slug", categorySlug);
        StickerPackListFragment fragment = new StickerPackListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public StickerPackListFragment() {
        this.packs = new ArrayList();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = this.getArguments();
        this.collectionId = arg.getString("collectionId");
        this.categorySlug = arg.getString("category_slug");
        // Missing arguments leave collectionId or categorySlug null and updateAfterPurchase false.
        this.updateAfterPurchase = arg.getBoolean("updateAfterPurchase", false);
        // Injection has to come first, because the next line and onCreateView use the presenter.
        this.getPresenterComponent().inject(this);
        this.presenter.viewRef = new WeakReference<>(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        StickerPackPresenter presenter = this.presenter;
        presenter.viewRef.clear();
        // Stores the timestamp from the store state under stickers_last_viewed_time before the
        // fragment goes away.
        presenter.preferences.edit().putLong("stickers_last_viewed_time", presenter.store.state.timestamp).apply();

        if(this.loadTask.active) {
            this.loadTask.stop();
        }

        // Frees Glide's in-memory image cache once the list is gone.
        com.bumptech.glide.Glide.get(this.getActivity()).clearMemory();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View storeLayout = inflater.inflate(R.layout.fragment_sticker_pack_list, container, false);
        this.loadingContainer = (FrameLayout) storeLayout.findViewById(R.id.loading_container);
        this.serverUnavailableContainer = (LinearLayout) storeLayout.findViewById(R.id.server_unavailable_container);
        this.serverUnavailableRetryMessage = (TextView) storeLayout.findViewById(R.id.server_unavailable_retry_message);
        this.retryButton = (Button) storeLayout.findViewById(R.id.retry_button);
        this.stickerPacksGridView = (RecyclerView) storeLayout.findViewById(R.id.sticker_packs_grid_view);
        // With no item animator, pages inserted through notifyItemRangeInserted appear without
        // animation.
        this.stickerPacksGridView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(storeLayout.getContext());
        this.stickerPacksGridView.setLayoutManager(layoutManager);
        this.adapter = new StickerPackAdapter(this.getContext(), this.stickerPacksGridView, this);
        // A view made anew (the fragment kept) lists the packs already loaded.
        this.adapter.packs = this.packs;
        this.stickerPacksGridView.setAdapter(this.adapter);
        TextView serverUnavailableTitle = (TextView) storeLayout.findViewById(R.id.server_unavailable_title);
        serverUnavailableTitle.setText(this.getString(R.string.sticker_store_server_unavailable_message, this.getString(R.string.sticker_store_collection_heading)));

        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                StickerPackListFragment.this.presenter.loadPacks(StickerPackListFragment.this.collectionId, StickerPackListFragment.this.categorySlug);
            }
        });

        // One task per view; onEvent starts it after each growth of the list.
        this.loadTask = new StickerPackLoadTask();

        // Requests the first page; later pages come from the adapter reaching its last item.
        this.presenter.loadPacks(this.collectionId, this.categorySlug);

        return storeLayout;
    }

    @Override
    public final void onStickerPackClick(WebStickerPack pack, int position) {
        android.support.v4.app.FragmentActivity activity = this.getActivity();
        if (activity != null) {
            // Only the stickerpacks and free_stickerpacks collections are logged: the first with
            // the pack price as "New", the second as "Free"; any other collection logs nothing.
            if ("stickerpacks".equals(this.collectionId)) {
                StickerPackLogger.logStickerPacks("New", pack.price);
            } else if ("free_stickerpacks".equals(this.collectionId)) {
                StickerPackLogger.logStickerPacks("Free", null);
            }

            Intent intent = StickerDetailsActivity.newIntent(activity, pack.getPackId(), this.updateAfterPurchase, position, ConfigEntries.ViewSourceKind.Store);
            // Request code 10001 is matched in onActivityResult.
            this.startActivityForResult(intent, 10001);
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 equals Activity.RESULT_OK; a missing or empty pack id leaves the host activity
        // running.
        if(requestCode == 10001 && resultCode == -1 && this.updateAfterPurchase) {
            String purchasedStickerPackId = data.getStringExtra("purchasedStickerPackId");
            if(!TextUtils.isEmpty(purchasedStickerPackId)) {
                Activity activity = this.getActivity();
                if(activity != null) {

                    Intent updatedIntent = new Intent();
                    updatedIntent.putExtra("purchasedStickerPackId", purchasedStickerPackId);
                    activity.setResult(-1, updatedIntent);
                    activity.finish();
                }
            }
        }

    }

    @Override
    public final void onEvent(State state) {
        PackLoadState packLoadState = (PackLoadState)state;
        // The error screen shows only when loading failed with nothing
        // loaded. An error after earlier pages keeps the list visible.
        boolean condition = packLoadState.status == PackLoadState.LoadStatus.Error && packLoadState.loadedPacks.isEmpty();
        int visibility = condition ? View.VISIBLE : View.GONE;
        if (this.serverUnavailableContainer.getVisibility() != visibility) {
            serverUnavailableContainer.setVisibility(visibility);
        }

        if(this.serverUnavailableContainer.getVisibility() == View.VISIBLE) {

            // From page 3 on, the error screen hides its retry message and button. For example, a
            // failure on page 2 with nothing loaded shows Retry, and a failure on page 3 does not.
            condition = packLoadState.page >= 3;
            visibility = condition ? View.GONE : View.VISIBLE;
            if(this.serverUnavailableRetryMessage.getVisibility() != visibility) {
                this.serverUnavailableRetryMessage.setVisibility(visibility);
                this.retryButton.setVisibility(visibility);
            }

            this.setGridVisibility(View.GONE);
        } else {
            this.setGridVisibility(View.VISIBLE);
        }

        condition = packLoadState.status == PackLoadState.LoadStatus.Loading;
        visibility = condition ? View.VISIBLE : View.GONE;
        if (this.loadingContainer.getVisibility() != visibility) {
            this.loadingContainer.setVisibility(visibility);
        }

        // Only growth is reported to the adapter. For example, with 20 packs shown and 40 in the
        // new state, positions 20 to 39 are inserted. When the list does not grow, the adapter
        // keeps its previous list.
        int currentIndex = this.packs.size();
        this.packs = packLoadState.loadedPacks;
        int newCount = this.packs.size();
        if(currentIndex < newCount) {
            this.adapter.packs = this.packs;
            this.adapter.notifyItemRangeInserted(currentIndex, newCount - currentIndex);
            // Purchase flags are recomputed after each growth, so newly added packs get marked.
            this.loadTask.start();
        }

    }

    private void setGridVisibility(int newVisibility) {
        if(this.stickerPacksGridView.getVisibility() != newVisibility) {
            this.stickerPacksGridView.setVisibility(newVisibility);
        }

    }

    private final class StickerPackAdapter extends StickerStoreAdapter {
        /**
         * Delegates to getStickerPack, so any lookup of the last position also requests the next
         * page.
         */
        @Override
        public final Object getItem(int position) {
            return this.getStickerPack(position);
        }

        public StickerPackAdapter(Context context, RecyclerView stickerPacksGrid, StickerPackViewHolder.OnStickerPackClickListener clickListener) {
            super(context, stickerPacksGrid, clickListener, R.layout.view_sticker_store_item);
        }

        @Override
        public final WebStickerPack getStickerPack(int position) {
            // Reaching the last item requests the next page
            if(position == this.getItemCount() - 1) {
                StickerPackListFragment.this.presenter.loadPacks(StickerPackListFragment.this.collectionId, StickerPackListFragment.this.categorySlug);
            }

            return super.getStickerPack(position);
        }
    }

    private final class StickerPackLoadTask extends BackgroundTask {
        private StickerPackLoadTask() {
            super((byte) 0);
        }

        // Marks the listed packs the user has already purchased
        @Override
        protected final void run() throws TaskException {
            QueryResult queryResult = StickerPackListFragment.this.stickerPackManager.getPurchasedPacks();
            // While the purchase query is pending, this run changes nothing and the packs keep
            // their previous flags.
            if(!queryResult.isPending()) {
                Iterable purchasedPacks = (Iterable)queryResult.get();
                HashSet purchasedIds = new HashSet();
                Iterator iterator = purchasedPacks.iterator();

                while(iterator.hasNext()) {
                    PurchasedPack pack = (PurchasedPack)iterator.next();
                    purchasedIds.add(pack.packId);
                }

                // Each listed pack is assigned true or false, so a pack missing from the purchased
                // set is cleared as well as marked.
                Iterator packIterator = StickerPackListFragment.this.packs.iterator();

                while(packIterator.hasNext()) {
                    WebStickerPack item = (WebStickerPack)packIterator.next();
                    item.setPurchased(purchasedIds.contains(item.getPackId()));
                }
            }

        }
    }
}
