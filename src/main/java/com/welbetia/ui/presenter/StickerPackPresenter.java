package com.welbetia.ui.presenter;

import android.content.SharedPreferences;

import com.welbetia.store.http.FetchCallback;
import com.welbetia.store.http.StickerPackFetcher;
import com.welbetia.ui.action.PackLoadAction;
import com.welbetia.ui.picker.PackLoadState;
import com.welbetia.ui.state.Store;
import com.welbetia.ui.state.Subscriber;

import java.lang.ref.WeakReference;

/**
 * Loads a sticker pack list page by page into its store and hands each new state to the screen
 * that shows it.
 */
public final class StickerPackPresenter implements Subscriber<PackLoadState> {

    /**
     * The screen, held weakly so that a retained presenter does not keep it alive.
     */
    public WeakReference<Subscriber<PackLoadState>> viewRef = new WeakReference<>(null);

    public final Store<PackLoadState, PackLoadAction> store;
    public final SharedPreferences preferences;
    private final StickerPackFetcher fetcher;

    public StickerPackPresenter(Store<PackLoadState, PackLoadAction> store, StickerPackFetcher fetcher, SharedPreferences preferences) {
        this.store = store;
        this.fetcher = fetcher;
        this.preferences = preferences;
        store.subscribe(this);
    }

    @Override
    public void onChange(PackLoadState state) {
        Subscriber<PackLoadState> view = viewRef.get();
        if (view != null) {
            view.onChange(state);
        }
    }

    /**
     * Loads the next page. Nothing happens while a page is loading or after the last page.
     */
    public void loadPacks(String collectionId, String categorySlug) {
        PackLoadState state = store.state;
        if (state.status == PackLoadState.LoadStatus.Loading || !state.hasMore) {
            return;
        }
        store.dispatch(new PackLoadAction.Started());
        fetcher.fetch(collectionId, categorySlug, state.page, new FetchCallback<StickerPackFetcher.StickerPacksResponse>() {
            @Override
            public void onSuccess(StickerPackFetcher.StickerPacksResponse result) {
                boolean hasMore = result.stickerPacks.size() >= StickerPackFetcher.PAGE_SIZE;
                store.dispatch(new PackLoadAction.Loaded(result.stickerPacks, result.newContentTs, hasMore));
            }

            @Override
            public void onFailure(int errorId) {
                store.dispatch(new PackLoadAction.Failed());
            }
        });
    }
}
