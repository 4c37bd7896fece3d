/*
 * Connects a state store to a fragment. The constructor subscribes the presenter to the store, and
 * onChange passes each new FeaturedStickerState to the fragment in viewRef while that fragment is
 * still alive. The nested consumers and mappers are RxJava callbacks: the mappers turn fetcher
 * responses into FeaturedSticker values, and the consumers dispatch a FeaturedStickerAction to the
 * store and then run onBannerDone or onBannerError. In the reducer, the Packs consumers drive
 * categoriesLoadingState, the Banner consumers bannerLoadingState and the Sticker consumers
 * newStickerPackLoadingState.
 */
package com.welbetia.stickers.featured;

import io.reactivex.Observable;
import com.welbetia.ui.state.State;
import com.welbetia.ui.state.Store;
import com.welbetia.ui.state.Subscriber;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.lang.ref.WeakReference;
import java.util.List;

public final class FeaturedStickerPresenter implements Subscriber {
    /**
     * Every success consumer runs this after it dispatches. It starts as the do-nothing
     * NoOpOnDone, so consumers can invoke it without a null check.
     */
    Function0<Unit> onBannerDone;
    /**
     * Every error consumer runs this after it dispatches. It starts as the do-nothing NoOpOnError.
     */
    Function0<Unit> onBannerError;
    /**
     * Held weakly so the presenter does not keep the fragment reachable. It is null until
     * assigned, and onChange skips forwarding while it is null or cleared.
     */
    WeakReference<FeaturedStickersFragment> viewRef;
    final FeaturedStickerFetcher fetcher;
    /**
     * The store this presenter subscribes to at construction; every consumer dispatches its action
     * here.
     */
    final Store<FeaturedStickerState, FeaturedStickerAction> store;
    final Scheduler retrofitScheduler;

    public FeaturedStickerPresenter(FeaturedStickerFetcher fetcher, Store<FeaturedStickerState, FeaturedStickerAction> store, Scheduler retrofitScheduler) {
        Intrinsics.checkParameterIsNotNull(fetcher, "fetcher");
        Intrinsics.checkParameterIsNotNull(store, "store");
        Intrinsics.checkParameterIsNotNull(retrofitScheduler, "retrofitScheduler");
        this.fetcher = fetcher;
        this.store = store;
        this.retrofitScheduler = retrofitScheduler;
        // These defaults let the consumers call both callbacks unconditionally before a caller
        // replaces them.
        this.onBannerDone = NoOpOnDone.INSTANCE;
        this.onBannerError = NoOpOnError.INSTANCE;
        // Subscribing happens after all fields are set. viewRef is still null here, so any state
        // delivered before a view is attached is not forwarded.
        this.store.subscribe((Subscriber) this);
    }

    @Override
    public final void onChange(State state) {
        // The cast throws ClassCastException for any State other than FeaturedStickerState, before
        // the null check runs.
        Intrinsics.checkParameterIsNotNull((FeaturedStickerState) state, "state");
        WeakReference weakReference = this.viewRef;
        // get() returns null once the fragment has been garbage collected, and that case is
        // handled the same as having no view.
        FeaturedStickersFragment featuredStickersFragment = weakReference != null ? (FeaturedStickersFragment) weakReference.get() : null;
        if (featuredStickersFragment != null) {
            featuredStickersFragment.onChange(state);
        }
    }

    /**
     * Default for onBannerDone: a zero-argument Kotlin function (arity 0 is passed to Lambda) that
     * returns Unit and does nothing.
     */
    static final class NoOpOnDone extends Lambda<Unit> implements Function0<Unit> {
        public static final NoOpOnDone INSTANCE = new NoOpOnDone();

        NoOpOnDone() {
            super(0);
        }

        @Override
        public final Unit invoke() {
            return Unit.INSTANCE;
        }
    }

    /**
     * Default for onBannerError; it behaves the same as NoOpOnDone but is a separate instance.
     */
    static final class NoOpOnError extends Lambda<Unit> implements Function0<Unit> {
        public static final NoOpOnError INSTANCE = new NoOpOnError();

        NoOpOnError() {
            super(0);
        }

        @Override
        public final Unit invoke() {
            return Unit.INSTANCE;
        }
    }

    /**
     * On a packs failure it dispatches Retry, which the reducer turns into categoriesLoadingState
     * Error while keeping the other fields.
     */
    static final class PacksErrorConsumer<T> implements Consumer<Throwable> {
        final FeaturedStickerPresenter presenter;

        PacksErrorConsumer(FeaturedStickerPresenter featuredStickerPresenter) {
            this.presenter = featuredStickerPresenter;
        }

        @Override
        public final void accept(Throwable th) {
            Intrinsics.checkParameterIsNotNull(th, "it");
            this.presenter.store.dispatch(new FeaturedStickerAction.Retry());
            this.presenter.onBannerError.invoke();
        }
    }

    /**
     * Dispatches FeaturedLoaded, which the reducer appends after the existing sticker packs while
     * marking categories Loaded. The cast only relabels the wildcard list type.
     */
    static final class PacksSuccessConsumer<T> implements Consumer<List<? extends FeaturedSticker>> {
        final FeaturedStickerPresenter presenter;

        PacksSuccessConsumer(FeaturedStickerPresenter featuredStickerPresenter) {
            this.presenter = featuredStickerPresenter;
        }

        @Override
        public final void accept(List<? extends FeaturedSticker> list) {
            Intrinsics.checkParameterIsNotNull(list, "listOfFeaturedSticker");
            this.presenter.store.dispatch(new FeaturedStickerAction.FeaturedLoaded((List<FeaturedSticker>) list));
            this.presenter.onBannerDone.invoke();
        }
    }

    /**
     * Turns one category into a FeaturedSticker carrying its sticker packs, slug and name, with
     * both boolean arguments false. NewPackMapper and BannerResponseMapper each set one of those
     * arguments to true.
     */
    static final class PackListMapper<T, R> implements Function<FeaturedStickerFetcher.ResponseCategory, FeaturedSticker> {
        public static final PackListMapper INSTANCE = new PackListMapper();

        PackListMapper() {
        }

        @Override
        public final FeaturedSticker apply(FeaturedStickerFetcher.ResponseCategory responseCategory) {
            Intrinsics.checkParameterIsNotNull(responseCategory, "<name for destructuring parameter 0>");
            return new FeaturedSticker(responseCategory.stickerPacks, responseCategory.slug, false, false, null, responseCategory.name, 24);
        }
    }

    /**
     * Flattens a categories response into an Observable that emits each featured category in list
     * order, so they can be mapped one at a time. An empty list emits nothing and completes.
     */
    static final class PacksResponseMapper<T, R> implements Function<FeaturedStickerFetcher.CategoriesResponse, Observable<FeaturedStickerFetcher.ResponseCategory>> {
        public static final PacksResponseMapper INSTANCE = new PacksResponseMapper();

        PacksResponseMapper() {
        }

        @Override
        public final Observable<FeaturedStickerFetcher.ResponseCategory> apply(FeaturedStickerFetcher.CategoriesResponse categoriesResponse) {
            Intrinsics.checkParameterIsNotNull(categoriesResponse, "it");
            return Observable.fromIterable(categoriesResponse.featured);
        }
    }

    /**
     * Dispatches Refresh, which sets newStickerPackLoadingState to Error.
     */
    static final class StickerErrorConsumer<T> implements Consumer<Throwable> {
        final FeaturedStickerPresenter presenter;

        StickerErrorConsumer(FeaturedStickerPresenter featuredStickerPresenter) {
            this.presenter = featuredStickerPresenter;
        }

        @Override
        public final void accept(Throwable th) {
            Intrinsics.checkParameterIsNotNull(th, "it");
            this.presenter.store.dispatch(new FeaturedStickerAction.Refresh());
            this.presenter.onBannerError.invoke();
        }
    }

    /**
     * Dispatches BannerSelected. The reducer sets newStickerPackLoadingState to Loaded and places
     * the sticker first, or second when a banner already leads the list.
     */
    static final class StickerSuccessConsumer<T> implements Consumer<FeaturedSticker> {
        final FeaturedStickerPresenter presenter;

        StickerSuccessConsumer(FeaturedStickerPresenter featuredStickerPresenter) {
            this.presenter = featuredStickerPresenter;
        }

        @Override
        public final void accept(FeaturedSticker featuredSticker) {
            Intrinsics.checkParameterIsNotNull(featuredSticker, "newFeaturedSticker");
            this.presenter.store.dispatch(new FeaturedStickerAction.BannerSelected(featuredSticker));
            this.presenter.onBannerDone.invoke();
        }
    }

    /**
     * Wraps a new-sticker-packs response as a FeaturedSticker that carries the name given to the
     * constructor. It has no slug, and its first boolean argument is true.
     */
    static final class NewPackMapper<T, R> implements Function<FeaturedStickerFetcher.NewStickerPacksResponse, FeaturedSticker> {
        final String name;

        NewPackMapper(String name) {
            this.name = name;
        }

        @Override
        public final FeaturedSticker apply(FeaturedStickerFetcher.NewStickerPacksResponse newStickerPacksResponse) {
            Intrinsics.checkParameterIsNotNull(newStickerPacksResponse, "responseNewStickerPack");
            return new FeaturedSticker(newStickerPacksResponse.stickerPacks, null, true, false, null, this.name, 26);
        }
    }

    /**
     * Dispatches LoadStarted, which sets bannerLoadingState to Error.
     */
    static final class BannerErrorConsumer<T> implements Consumer<Throwable> {
        final FeaturedStickerPresenter presenter;

        BannerErrorConsumer(FeaturedStickerPresenter featuredStickerPresenter) {
            this.presenter = featuredStickerPresenter;
        }

        @Override
        public final void accept(Throwable th) {
            Intrinsics.checkParameterIsNotNull(th, "it");
            this.presenter.store.dispatch(new FeaturedStickerAction.LoadStarted());
            this.presenter.onBannerError.invoke();
        }
    }

    /**
     * Dispatches StickerSelected. The reducer prepends the sticker unconditionally and sets
     * bannerLoadingState to Loaded.
     */
    static final class BannerSuccessConsumer<T> implements Consumer<FeaturedSticker> {
        final FeaturedStickerPresenter presenter;

        BannerSuccessConsumer(FeaturedStickerPresenter featuredStickerPresenter) {
            this.presenter = featuredStickerPresenter;
        }

        @Override
        public final void accept(FeaturedSticker featuredSticker) {
            Intrinsics.checkParameterIsNotNull(featuredSticker, "newFeaturedBanner");
            this.presenter.store.dispatch(new FeaturedStickerAction.StickerSelected(featuredSticker));
            this.presenter.onBannerDone.invoke();
        }
    }

    /**
     * Builds a FeaturedSticker that holds only the response's banner list. Packs, slug and name
     * are null, and the second boolean argument is true.
     */
    static final class BannerResponseMapper<T, R> implements Function<FeaturedStickerFetcher.FeaturedBannersResponse, FeaturedSticker> {
        public static final BannerResponseMapper INSTANCE = new BannerResponseMapper();

        BannerResponseMapper() {
        }

        @Override
        public final FeaturedSticker apply(FeaturedStickerFetcher.FeaturedBannersResponse featuredBannersResponse) {
            Intrinsics.checkParameterIsNotNull(featuredBannersResponse, "responseBanners");
            return new FeaturedSticker(null, null, false, true, featuredBannersResponse.banners, null, 39);
        }
    }
}
