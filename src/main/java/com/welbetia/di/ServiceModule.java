package com.welbetia.di;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.DataStore;
import com.welbetia.stickers.endpoints.AppLinkDetailsEndpoint;
import com.welbetia.stickers.endpoints.AppLinksEndpoint;
import com.welbetia.stickers.endpoints.StickerPackDetailsEndpoint;
import com.welbetia.stickers.endpoints.SubscriptionDetailsEndpoint;
import com.welbetia.stickers.endpoints.SubscriptionsEndpoint;
import com.welbetia.stickers.featured.FeaturedStickerAction;
import com.welbetia.stickers.featured.FeaturedStickerFetcher;
import com.welbetia.stickers.featured.FeaturedStickerPresenter;
import com.welbetia.stickers.featured.FeaturedStickerState;
import com.welbetia.store.http.AppLinkDetailFetcher;
import com.welbetia.store.http.AppLinkFetcher;
import com.welbetia.store.http.StickerPackDetailFetcher;
import com.welbetia.store.http.StickerPackFetcher;
import com.welbetia.network.ConfigEntries;
import com.welbetia.store.http.SubscriptionsDetailFetcher;
import com.welbetia.store.http.SubscriptionsFetcher;
import com.welbetia.ui.state.Store;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.util.concurrent.Executor;

import com.jalsafen.plentycore.PlentyCore;
import com.jalsafen.plentycore.api.PlentyApi;
import com.welbetia.ads.AdsModel;
import com.welbetia.analytics2.PlentyTracker;
import com.welbetia.data.DataModel;
import com.welbetia.conversation.config.AdServiceConfig;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.wallet.WalletLifecycleCallbacks;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.BuildInfo;

/**
 * The application's services module: trackers, the wallet, and (for the activity components) the
 * network stack the HTTP fetchers share.
 */
public final class ServiceModule {
    final Alaska alaska;

    public ServiceModule(Alaska alaska) {
        this.alaska = alaska;
    }

    public final PlentyTracker providePlentyTracker() {
        return new PlentyTracker(alaska, PlentyCore.getInstance(alaska), PlentyApi.ApiFactory.create());
    }

    public final String provideBuildId() {
        return BuildInfo.buildId;
    }

    /**
     * The app's tracker: logs each message type the core sends on the main channel.
     */
    public final EventListener provideBbmTracker() {
        return new EventListener() {
            @Override
            public void onEvent(ServiceMessage message) {
                AppLogger.logDebug("BBMTracker event " + message.type);
            }

            @Override
            public void onResync() {
                AppLogger.logDebug("BBMTracker resync");
            }
        };
    }

    /**
     * The ads channel's model, which is the ads model.
     */
    public final DataModel provideDataModel() {
        return new DataModel(alaska, new AdServiceConfig());
    }

    /**
     * The ads model is the ads channel's model: one object under both names.
     */
    public final AdsModel provideAdsModel(DataModel dataModel) {
        return dataModel;
    }

    public final WalletLifecycleCallbacks provideWalletLifecycleCallbacks() {
        return WalletServiceFactory.create(new AppModule(alaska)).get();
    }

    // The activity component's network stack: the HTTP fetchers of the store share one client.

    public final String provideBaseUrl(SubscriptionDetailsEndpoint endpoint) {
        return endpoint.get();
    }

    public final String provideStickerApiUrl(AppLinkDetailsEndpoint endpoint) {
        return endpoint.get();
    }

    public final String provideAppLinksUrl(AppLinksEndpoint endpoint) {
        return endpoint.get();
    }

    public final String provideSubscriptionsUrl(SubscriptionsEndpoint endpoint) {
        return endpoint.get();
    }

    /**
     * The shared HTTP client, with a response cache of 10 MiB in the app's cache directory.
     */
    public final OkHttpClient provideOkHttpClient(DataStore dataStore, Alaska alaska) {
        return new OkHttpClient.Builder()
                .cache(new Cache(new File(alaska.getCacheDir(), "okhttp"), 10L * 1024L * 1024L))
                .build();
    }

    /**
     * The client the fetchers build their Retrofit on: the shared one.
     */
    public final OkHttpClient provideRetrofit(OkHttpClient client) {
        return client;
    }

    public final SubscriptionsDetailFetcher provideSubscriptionsDetailFetcher(String url, GsonConverterFactory gson, OkHttpClient client, Executor executor) {
        return new SubscriptionsDetailFetcher(url, gson, client);
    }

    public final AppLinkDetailFetcher provideAppLinkDetailFetcher(String url, GsonConverterFactory gson, OkHttpClient client, Executor executor) {
        return new AppLinkDetailFetcher(url, gson, client);
    }

    public final AppLinkFetcher provideAppLinkFetcher(String url, GsonConverterFactory gson, OkHttpClient client, Executor executor) {
        return new AppLinkFetcher(url, gson, client);
    }

    public final SubscriptionsFetcher provideSubscriptionsFetcher(String url, GsonConverterFactory gson, OkHttpClient client, Executor executor) {
        return new SubscriptionsFetcher(url, gson, client);
    }

    /**
     * The sticker pack details fetcher on the details endpoint remote config names.
     */
    public final StickerPackDetailFetcher provideStickerPackDetailFetcher(String appVersion, GsonConverterFactory gson, OkHttpClient client, Executor executor) {
        return new StickerPackDetailFetcher(new StickerPackDetailsEndpoint(RemoteConfig.getInstance()).get(), gson, client);
    }

    public final Scheduler provideScheduler() {
        return Schedulers.io();
    }

    public final FeaturedStickerPresenter provideFeaturedPresenter(Store<FeaturedStickerState, FeaturedStickerAction> store,
            FeaturedStickerFetcher fetcher, Scheduler scheduler) {
        return new FeaturedStickerPresenter(fetcher, store, scheduler);
    }

    /**
     * The sticker pack fetcher on the store's base (it asks the sticker packs endpoint under it).
     */
    public final StickerPackFetcher provideStickerPackFetcher(RemoteConfig remoteConfig, String buildId, GsonConverterFactory gson,
            OkHttpClient client, Executor executor, ConfigEntries configEntries) {
        return new StickerPackFetcher(com.welbetia.store.config.GoodsEndpoints.getBaseUrl(), gson, client);
    }

    /**
     * The featured stickers on the store's base (it asks sticker_packs, categories/featured and banners under it).
     */
    public final FeaturedStickerFetcher provideFeaturedFetcher(RemoteConfig remoteConfig, GsonConverterFactory gson, OkHttpClient client) {
        return new FeaturedStickerFetcher(remoteConfig, com.welbetia.store.config.GoodsEndpoints.getBaseUrl(), gson, client);
    }

    /** The sticker pack list's loading state, nothing loaded yet, reduced on the executor. */
    public final com.welbetia.ui.state.Store<com.welbetia.ui.picker.PackLoadState, com.welbetia.ui.action.PackLoadAction> providePackLoadStore(java.util.concurrent.Executor executor) {
        return new com.welbetia.ui.state.Store<com.welbetia.ui.picker.PackLoadState, com.welbetia.ui.action.PackLoadAction>(
                new com.welbetia.ui.picker.PackLoadState.Builder().build(), new com.welbetia.ui.action.PackLoadAction.PackLoadReducer(), executor);
    }

    /** The featured stickers screen's state, nothing loaded yet, reduced on the executor. */
    @SuppressWarnings("unchecked")
    public final com.welbetia.ui.state.Store<FeaturedStickerState, FeaturedStickerAction> provideFeaturedStore(java.util.concurrent.Executor executor) {
        return new com.welbetia.ui.state.Store<FeaturedStickerState, FeaturedStickerAction>(
                new FeaturedStickerState((byte) 0), new com.welbetia.stickers.featured.FeaturedStickerReducer(), executor);
    }

    /** The sticker pack list's presenter on its state store, the pack fetcher and the preferences. */
    public final com.welbetia.ui.presenter.StickerPackPresenter provideStickerPackPresenter(
            com.welbetia.ui.state.Store<com.welbetia.ui.picker.PackLoadState, com.welbetia.ui.action.PackLoadAction> store,
            StickerPackFetcher fetcher, android.content.SharedPreferences preferences) {
        return new com.welbetia.ui.presenter.StickerPackPresenter(store, fetcher, preferences);
    }

    /**
     * The sticker categories' state store. The category state holds no values the actions change
     * (the repository keeps the categories), so reducing gives the state back.
     */
    public final com.welbetia.ui.state.Store<com.welbetia.stickers.category.StickerCategoryState, com.welbetia.stickers.category.StickerCategoryAction> provideStickerCategoryStore(Executor executor) {
        return new com.welbetia.ui.state.Store<com.welbetia.stickers.category.StickerCategoryState, com.welbetia.stickers.category.StickerCategoryAction>(
                new com.welbetia.stickers.category.StickerCategoryState(),
                new com.welbetia.ui.state.Reducer<com.welbetia.stickers.category.StickerCategoryState, com.welbetia.stickers.category.StickerCategoryAction>() {
                    @Override
                    public com.welbetia.stickers.category.StickerCategoryState reduce(com.welbetia.stickers.category.StickerCategoryState state,
                            com.welbetia.stickers.category.StickerCategoryAction action) {
                        return state;
                    }
                }, executor);
    }

    /** The categories are under the store's base, beside the sticker packs. */
    public final com.welbetia.stickers.category.StickerCategoryFetcher provideStickerCategoryFetcher(GsonConverterFactory gson, OkHttpClient client, Executor executor) {
        return new com.welbetia.stickers.category.StickerCategoryFetcher(com.welbetia.store.config.GoodsEndpoints.getBaseUrl(), gson, client);
    }

    public final com.welbetia.stickers.category.StickerCategoryRepository provideStickerCategoryRepository(
            com.welbetia.ui.state.Store<com.welbetia.stickers.category.StickerCategoryState, com.welbetia.stickers.category.StickerCategoryAction> store,
            com.welbetia.stickers.category.StickerCategoryFetcher fetcher) {
        return new com.welbetia.stickers.category.StickerCategoryRepository(store, fetcher);
    }
}
