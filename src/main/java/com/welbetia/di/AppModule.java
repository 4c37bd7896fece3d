/*
 * Builds the objects the dependency graph hands out. A few instance methods use the activity or
 * app object the module was built with. The static methods create objects from their arguments or
 * from Alaska, HandlerExecutor, Locale and remote-config lookups. The factory classes of this
 * package call these methods once per get, so most return a new object each time. Two nested
 * classes supply the wallet's home URL and turn a sign-in token into a pair.
 */
package com.welbetia.di;

import java.util.Locale;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.network.TimeInAppTracker;
import com.welbetia.stickers.endpoints.StickerPackDetailsEndpoint;
import com.welbetia.stickers.endpoints.StickerPacksEndpoint;
import com.welbetia.store.dataobjects.ServiceList;
import com.welbetia.util.crypto.CryptoHelper;
import com.welbetia.wallet.WalletAvailability;

import io.reactivex.functions.Function;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;

import com.zennonix.app.Alaska;
import com.zennonix.app.PYK.PykConfig;
import com.welbetia.ads.AdsModel;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.ChatEvents;
import com.welbetia.analytics.ContactEvents;
import com.welbetia.analytics.FabricEventHolder;
import com.welbetia.analytics.SinkHolder;
import com.welbetia.analytics.StickerPackLogger;
import com.welbetia.analytics2.AnalyticsLogger;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.calendar.ContactStore;
import com.welbetia.contacts2.InviteSuggestions;
import com.welbetia.gallery.state.GalleryLoader;
import com.welbetia.gallery.state.GalleryPresenter;
import com.welbetia.gallery.state.GalleryReducer;
import com.welbetia.invite.ContactsLoader;
import com.welbetia.model.DataStore;
import com.welbetia.setup.SetupController;
import com.welbetia.ui.state.Store;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.DeviceLocale;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.ThreadHelper;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class AppModule {

    /**
     * Null when the module was built with the Alaska constructor. The activity coordinator,
     * data-store wrapper, payment controller and services assets loader then receive null.
     */
    final BaliWatchedActivity mainComponent;

    /**
     * Set by both constructors. The activity constructor takes Alaska.getInstance(), and the other
     * constructor takes the instance it is given.
     */
    final Alaska alaska;

    /**
     * Activity-bound module that keeps the activity for the instance-level providers.
     */
    public AppModule(BaliWatchedActivity mainComponent) {
        this.mainComponent = mainComponent;
        this.alaska = Alaska.getInstance();
    }

    /**
     * The module as the application component uses it, with no activity.
     */
    public AppModule(Alaska alaska) {
        this.mainComponent = null;
        this.alaska = alaska;
    }

    /**
     * Builds a new AppDependencies around the same alaska on every call; nothing is cached here.
     */
    public final AppDependencies provideAppDependencies() {
        return new AppDependencies(alaska);
    }

    /**
     * Wraps whatever mainComponent holds, so a module from the Alaska constructor yields a
     * coordinator around null.
     */
    public final ActivityCoordinator provideActivityCoordinator() {
        return new ActivityCoordinator(mainComponent);
    }

    public static StickerPackLogger provideStickerPackLogger(AnalyticsLogger logger) {
        return new StickerPackLogger(logger);
    }

    public static SinkHolder provideSinkHolder(AnalyticsLogger logger) {
        return new SinkHolder(logger);
    }

    public static FabricEventHolder provideFabricEventHolder(AnalyticsTracker tracker) {
        return new FabricEventHolder(tracker);
    }

     public static ChatEvents provideChatEvents() {
         return new ChatEvents();
     }

    public static ContactEvents provideContactEvents() {
        return new ContactEvents();
    }

    public static InviteSuggestions provideInviteSuggestions(PykConfig config) {
        // fetchItems runs on every call, once for each suggestions object built.
        return new InviteSuggestions(config.fetchItems(), Alaska.getAppModels());
    }

    public static GalleryPresenter provideGalleryPresenter(Executor executor, GalleryLoader galleryLoader) {
        // Each call builds its own Store from the loader, a new GalleryReducer and the executor.
        // Presenters from separate calls therefore do not share a store.
        final Store store = new Store<>(galleryLoader, new GalleryReducer(), executor);

        return new GalleryPresenter(store);
    }

    public static GalleryLoader provideGalleryLoader() {
        // Empty single-selection gallery without videos.
        GalleryLoader.Builder builder = new GalleryLoader.Builder();
        builder.showVideo = false;
        builder.maxSelection = 1;
        GalleryLoader.Builder listsBuilder = builder
                .withImages(new ArrayList<>())
                .withVideos(new ArrayList<>())
                .withAlbums(new ArrayList<>());
        // The title is set on the reference the with-chain returned, and build is then called on
        // that same reference.
        listsBuilder.title = "";
        return listsBuilder.build();
    }

    public static ObservableValue<GalleryLoader> provideGalleryLoaderValue(GalleryLoader galleryLoader) {
        // Each call makes a new holder around the given loader.
        return new ObservableValue<>(galleryLoader);
    }

    public static SetupController provideSetupController() {
        return new SetupController();
    }

    public static MainThreadScheduler provideMainThreadScheduler() {
        // Returns HandlerExecutor.getInstance(), typed as MainThreadScheduler, instead of
        // constructing a scheduler.
        return HandlerExecutor.getInstance();
    }

    public static DeviceLocale provideDeviceLocale() {
        // Locale.getDefault() is read when this method runs, not when the locale is later used.
        return new DeviceLocale(Locale.getDefault());
    }

    public static ThreadHelper provideThreadHelper() {
        return new ThreadHelper();
    }

    public static ContactsLoader provideContactsLoader(DataStore dataStore, AdsModel adsModel, ContactStore contactStore, PykConfig pykConfig) {
        return new ContactsLoader(dataStore, adsModel, contactStore, pykConfig);
    }

    public static SharedPreferences providePreferences() {
        return Alaska.getPreferences();
    }

    public static CryptoHelper provideCryptoHelper() {
        return new CryptoHelper();
    }

    /**
     * The store entry the services screen shows; absent until one is chosen.
     */
    public static ObservableValue<Optional<ServiceList>> provideStoreOptional() {
        // Each call starts a fresh holder at Optional.absent(). ProvideServicesAssetsLoaderFactory
        // takes its first constructor argument from a provider of this type.
        return new ObservableValue<>(Optional.<ServiceList>absent());
    }

    public static WalletAvailability provideWalletAvailability(DataStore dataStore, RemoteConfig remoteConfig) {
        return new WalletAvailability(dataStore, remoteConfig);
    }

    public static TimeInAppTracker provideTimeInAppTracker(AnalyticsTracker tracker) {
        return new TimeInAppTracker(tracker, (byte) 0);
    }

    /**
     * The endpoint's URL, read when asked.
     */
    public static String provideStickerPacksUrl(StickerPacksEndpoint endpoint) {
        return endpoint.get();
    }

    public static String provideStickerPackDetailsUrl(StickerPackDetailsEndpoint endpoint) {
        return endpoint.get();
    }

    /**
     * The wallet's home page: the URL remote config holds under "bbm_dana_wallet_url", read each
     * time the wallet asks.
     */
    public static final class WalletHomeUrlSource implements Function0<String> {
        private final AppModule module;

        public WalletHomeUrlSource(AppModule module) {
            this.module = module;
        }

        @Override
        public String invoke() {
            // The value from getString is returned as is, with no default or check applied here.
            return RemoteConfig.getInstance().getString("bbm_dana_wallet_url");
        }
    }

    /**
     * Turns the sign-in service's token the wallet signs in with into the pair (token, secret) the
     * wallet reads.
     */
    public static final class BbidTokenMapper implements Function<IdsToken, Pair<String, String>> {
        private final AppModule module;

        public BbidTokenMapper(AppModule module) {
            this.module = module;
        }

        @Override
        public Pair<String, String> apply(IdsToken token) {
            // Copies token into the pair's first slot and secret into its second. A null argument
            // throws NullPointerException here.
            return new Pair<>(token.token, token.secret);
        }
    }

    /** The share helper of the profile and barcode screens, reading the user's PIN from the store. */
    public static com.welbetia.util.ShareHelper provideShareHelper(com.welbetia.model.DataStore dataStore) {
        // Each call wraps the given DataStore in a new ShareHelper.
        return new com.welbetia.util.ShareHelper(dataStore);
    }
}
