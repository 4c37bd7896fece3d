/*
 * Hands out the application's shared objects. The three modules taken from the Builder supply the
 * objects that need outside setup, and the rest are made here with new. Most getters are
 * synchronized and fill a field on their first call, so every later caller on any thread gets that
 * same object. Alias getters such as getServiceContext, getSetupState or getEventBus return
 * another getter's object, not a second one. Some objects are built from others: asking for the
 * analytics tracker first also makes the analytics logger and the plenty tracker. The inject
 * methods fill members of objects made elsewhere with these shared objects.
 */
package com.welbetia.di;

import android.content.SharedPreferences;

import com.welbetia.ads.AdsModel;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics2.AnalyticsLogger;
import com.welbetia.analytics2.PlentyTracker;
import com.welbetia.async.StateValue;
import com.welbetia.async.TaskRunner;
import com.welbetia.bbid.BbidModelImpl;
import com.welbetia.calendar.ContactStore;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.data.DataModel;
import com.welbetia.model.DataStore;
import com.welbetia.model.MainModelImpl;
import com.welbetia.model.cache.MemoryCache;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.network.ConfigEntries;
import com.welbetia.network.TimeInAppTracker;
import com.welbetia.setup.SetupManager;
import com.welbetia.store.dataobjects.ServiceList;
import com.welbetia.ui.activities.ServiceAdvanceWebViewActivity;
import com.welbetia.ui.notification.CallNotificationModel;
import com.welbetia.ui.notification.ChatNotificationModel;
import com.welbetia.ui.widget.VideoCompressorView;
import com.welbetia.util.BbidUserPropertiesFetcher;
import com.welbetia.util.ShareFileHelper;
import com.welbetia.util.media.GroupChatVideoHandler;
import com.welbetia.util.media.TextMessageMediaHandler;
import com.welbetia.util.widget.WidgetUpdateListener;
import com.welbetia.gallery.ui.GalleryFragment;
import com.welbetia.ui.fragments.ChatsFragment;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.crypto.CryptoHelper;
import com.welbetia.wallet.WalletAvailability;
import com.welbetia.wallet.WalletLifecycleCallbacks;
import com.google.common.base.Optional;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppSettings;
import com.zennonix.app.BbmService;
import com.zennonix.app.PYK.PykConfig;
import com.zennonix.app.PlentyEventScheduler;

import java.util.concurrent.Executor;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application's component, built once by Alaska.onCreate from its modules. Each object is
 * made on the first call of its getter and the same one is returned after that, so only what the
 * start asks for is made at the start.
 */
public final class DaggerAppComponent implements AppComponent {
    /**
     * The modules are read once from the Builder and never replaced. A getter that needs a module
     * left null fails with a NullPointerException on its first call, not at construction.
     */
    private final ServiceModule serviceModule;
    private final PlatformModule platformModule;
    private final ThreadingModule threadingModule;

    /**
     * Each of these stays null until its getter first runs, and from then on holds the one
     * instance for the component's life. They are read and written only inside synchronized
     * getters, so racing threads cannot make two instances.
     */
    private Executor ioExecutor;
    private Executor mainExecutor;
    private MainModelImpl mainModel;
    private BbidModelImpl bbidModel;
    private DataModel dataModel;
    private AppSettings settings;
    private SetupManager setupManager;
    private PykConfig pykConfig;
    private AnalyticsLogger analyticsLogger;
    private PlentyTracker plentyTracker;
    private AnalyticsTracker analyticsTracker;
    private TimeInAppTracker timeInAppTracker;
    private MemoryCache memoryCache;
    private AdsModel adsModel;
    private PlentyEventScheduler plentyEventScheduler;
    private GsonConverterFactory gsonConverterFactory;
    private ObservableValue<Optional<ServiceList>> storeCache;
    private CryptoHelper cryptoHelper;
    private WalletAvailability walletAvailability;
    private WalletLifecycleCallbacks walletLifecycleCallbacks;
    private EventListener bbmTracker;
    private ShareFileHelper shareFileHelper;

    /**
     * Copies only the three module references, so changes made to the Builder afterwards do not
     * reach the component.
     */
    public DaggerAppComponent(Builder builder, byte unused) {
        this.serviceModule = builder.serviceModule;
        this.platformModule = builder.platformModule;
        this.threadingModule = builder.threadingModule;
    }

    /**
     * The Builder starts with all module fields null, and they must be set before the component is
     * constructed.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public synchronized Executor getIoExecutor() {
        if (ioExecutor == null) {
            ioExecutor = threadingModule.provideIoExecutor();
        }
        return ioExecutor;
    }

    @Override
    public synchronized Executor getMainExecutor() {
        if (mainExecutor == null) {
            mainExecutor = threadingModule.provideMainExecutor();
        }
        return mainExecutor;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Not cached: each call asks the platform module again, so whether the same preferences
        // come back depends on that module.
        return platformModule.providePreferences();
    }

    @Override
    public Alaska getAlaska() {
        // Also not cached. getSetupManager and getAlaskaEnvironment pass this to their
        // constructors, and getAppVersion reads the version name from it.
        return platformModule.provideAlaska();
    }

    @Override
    public synchronized MainModelImpl getMainModel() {
        if (mainModel == null) {
            mainModel = new MainModelImpl();
        }
        return mainModel;
    }

    @Override
    public synchronized BbidModelImpl getBbidModel() {
        if (bbidModel == null) {
            bbidModel = new BbidModelImpl();
        }
        return bbidModel;
    }

    @Override
    public synchronized DataModel getDataModel() {
        if (dataModel == null) {
            // Made by the service module rather than with new. getLogger builds the ads model from
            // this same instance, so the two share one data model.
            dataModel = serviceModule.provideDataModel();
        }
        return dataModel;
    }

    /**
     * The user's settings, with the fetcher of the user's ID properties.
     */
    @Override
    public synchronized AppSettings getSettings() {
        if (settings == null) {
            // Built from getPreferences(). getServiceContext returns this same object, so both
            // names share one settings instance.
            settings = new AppSettings(getPreferences(), new BbidUserPropertiesFetcher());
        }
        return settings;
    }

    @Override
    public AppSettings getServiceContext() {
        return getSettings();
    }

    @Override
    public synchronized SetupManager getSetupManager() {
        if (setupManager == null) {
            setupManager = new SetupManager(getAlaska());
        }
        return setupManager;
    }

    @Override
    public SetupManager getSetupState() {
        return getSetupManager();
    }

    @Override
    public synchronized PykConfig getPykConfig() {
        if (pykConfig == null) {
            // Built from the preferences. getPushClient returns this same config.
            pykConfig = new PykConfig(getPreferences());
        }
        return pykConfig;
    }

    @Override
    public PykConfig getPushClient() {
        return getPykConfig();
    }

    @Override
    public synchronized AnalyticsLogger getImageCache() {
        if (analyticsLogger == null) {
            analyticsLogger = new AnalyticsLogger();
        }
        return analyticsLogger;
    }

    @Override
    public synchronized PlentyTracker getMessageQueue() {
        if (plentyTracker == null) {
            plentyTracker = serviceModule.providePlentyTracker();
        }
        return plentyTracker;
    }

    @Override
    public synchronized AnalyticsTracker getRequestQueue() {
        if (analyticsTracker == null) {
            // Calls getImageCache and getMessageQueue first, so the first request for this tracker
            // also creates the analytics logger and the plenty tracker. The nested synchronized
            // calls do not block, because Java monitors are reentrant for the thread already
            // holding the lock.
            analyticsTracker = new AnalyticsTracker(getImageCache(), getMessageQueue());
        }
        return analyticsTracker;
    }

    @Override
    public synchronized TimeInAppTracker getTimeInAppTracker() {
        if (timeInAppTracker == null) {
            // Depends on getRequestQueue, so it pulls in the whole analytics chain: analytics
            // logger, plenty tracker, then analytics tracker. getDeviceInfo returns this same
            // tracker.
            timeInAppTracker = new TimeInAppTracker(getRequestQueue(), (byte) 0);
        }
        return timeInAppTracker;
    }

    @Override
    public TimeInAppTracker getDeviceInfo() {
        return getTimeInAppTracker();
    }

    /**
     * The app's memory cache: 4 MiB.
     */
    @Override
    public synchronized MemoryCache getMemoryCache() {
        if (memoryCache == null) {
            memoryCache = new MemoryCache(4 * 1024 * 1024);
        }
        return memoryCache;
    }

    @Override
    public synchronized AdsModel getLogger() {
        if (adsModel == null) {
            // Passes getDataModel() in, which also creates the data model if it does not exist
            // yet.
            adsModel = serviceModule.provideAdsModel(getDataModel());
        }
        return adsModel;
    }

    /**
     * The event tracker Alaska made; a plain one before Alaska has made it.
     */
    @Override
    public ConfigEntries getAccountStore() {
        // Not synchronized and not cached. While Alaska has no tracker, each call returns a new,
        // separate ConfigEntries; once Alaska has one, each call returns what
        // Alaska.getEventTracker gives.
        ConfigEntries tracker = Alaska.getEventTracker();
        return tracker != null ? tracker : new ConfigEntries();
    }

    /**
     * Listens to the main model for the app's tracker: each message the core sends counts as core
     * activity of this session.
     */
    @Override
    public synchronized EventListener getBbmTracker() {
        if (bbmTracker == null) {
            // Made by the service module. getShuntConnection returns this same listener.
            bbmTracker = serviceModule.provideBbmTracker();
        }
        return bbmTracker;
    }

    @Override
    public EventListener getShuntConnection() {
        return getBbmTracker();
    }

    @Override
    public synchronized PlentyEventScheduler getAlaskaEnvironment() {
        if (plentyEventScheduler == null) {
            plentyEventScheduler = new PlentyEventScheduler(getAlaska());
        }
        return plentyEventScheduler;
    }

    @Override
    public RemoteConfig getConfig() {
        // Not held in a field: each call reads RemoteConfig.getInstance(), and getWalletManager
        // uses that value.
        return RemoteConfig.getInstance();
    }

    @Override
    public com.welbetia.model.Contact2 getLocalUser() {
        // Not cached: each call asks the main model for its user at that moment.
        return getMainModel().getMyUser();
    }

    @Override
    public synchronized GsonConverterFactory getGsonFactory() {
        if (gsonConverterFactory == null) {
            gsonConverterFactory = GsonConverterFactory.create();
        }
        return gsonConverterFactory;
    }

    @Override
    public String getBuildId() {
        return serviceModule.provideBuildId();
    }

    @Override
    public String getAppVersion() {
        return getAlaska().getVersionName();
    }

    @Override
    public StateValue<AccountState.IdentityState> getStateSubject() {
        return Alaska.getIdentityStateValue();
    }

    @Override
    public synchronized ObservableValue<Optional<ServiceList>> getStoreCache() {
        if (storeCache == null) {
            // Starts as an absent Optional, so readers see no service list until a value is set.
            storeCache = new ObservableValue<>(Optional.<ServiceList>absent());
        }
        return storeCache;
    }

    @Override
    public synchronized CryptoHelper getCryptoHelper() {
        if (cryptoHelper == null) {
            cryptoHelper = new CryptoHelper();
        }
        return cryptoHelper;
    }

    @Override
    public synchronized WalletAvailability getWalletManager() {
        if (walletAvailability == null) {
            // Needs both the main model and the remote config, and creates the main model first if
            // needed.
            walletAvailability = new WalletAvailability(getMainModel(), getConfig());
        }
        return walletAvailability;
    }

    @Override
    public synchronized WalletLifecycleCallbacks getWalletStore() {
        if (walletLifecycleCallbacks == null) {
            walletLifecycleCallbacks = serviceModule.provideWalletLifecycleCallbacks();
        }
        return walletLifecycleCallbacks;
    }

    @Override
    public DataStore getEventBus() {
        // Returns the same MainModelImpl instance as getMainModel, seen as a DataStore. In the
        // same way, getNetworkManager returns the bbid model.
        return getMainModel();
    }

    @Override
    public ContactStore getNetworkManager() {
        return getBbidModel();
    }

    @Override
    public synchronized ShareFileHelper getAppSettings() {
        if (shareFileHelper == null) {
            shareFileHelper = new ShareFileHelper();
        }
        return shareFileHelper;
    }

    /**
     * Waits until the service is bound and its state copied (Alaska.isServiceReady).
     */
    @Override
    public TaskRunner getTaskRunner() {
        // Unlike the cached getters, each call returns a new TaskRunner, and its condition is read
        // from Alaska every time runUntilTrue is called.
        return new TaskRunner() {
            @Override
            protected boolean runUntilTrue() {
                return Alaska.isServiceReady();
            }
        };
    }

    @Override
    public void injectBbmService(BbmService service) {
        // The two models are the component's shared instances. The three listeners are new objects
        // made for this service on each call, each given the service.
        service.alaskaAccounts = getMainModel();
        service.alaskaSettings = getBbidModel();
        service.pushReceiverListener = new GroupChatVideoHandler(service);
        service.appKillingListener = new TextMessageMediaHandler(service);
        service.widgetUpdateListener = new WidgetUpdateListener(service);
    }

    @Override
    public void injectServiceAdvanceWebViewActivity(ServiceAdvanceWebViewActivity activity) {
        // The providers call the component's getters only when the injector asks for a value. The
        // main model, wallet callbacks and wallet availability are made then if they do not exist
        // yet, and they are the same shared instances that other callers get.
        com.welbetia.ui.activities.ServiceAdvanceWebViewActivityInjector.create(
                new javax.inject.Provider<DataStore>() {
                    @Override
                    public DataStore get() {
                        return getEventBus();
                    }
                },
                new javax.inject.Provider<WalletLifecycleCallbacks>() {
                    @Override
                    public WalletLifecycleCallbacks get() {
                        return getWalletStore();
                    }
                },
                new javax.inject.Provider<WalletAvailability>() {
                    @Override
                    public WalletAvailability get() {
                        return getWalletManager();
                    }
                }).injectMembers(activity);
    }

    @Override
    public void injectVideoCompressorView(VideoCompressorView videoCompressorView) {
        // Same pattern: remote config and the analytics tracker come through providers, and the
        // tracker pulls in the analytics chain when first read.
        com.welbetia.ui.widget.VideoCompressorViewMembersInjector.create(
                new javax.inject.Provider<RemoteConfig>() {
                    @Override
                    public RemoteConfig get() {
                        return getConfig();
                    }
                },
                new javax.inject.Provider<AnalyticsTracker>() {
                    @Override
                    public AnalyticsTracker get() {
                        return getRequestQueue();
                    }
                }).injectMembers(videoCompressorView);
    }

    @Override
    public void injectChatFragment(ChatsFragment chatFragment) {
    }

    @Override
    public void injectMediaFragment(GalleryFragment mediaFragment) {
    }

    /**
     * Chat notifications read the main model.
     */
    @Override
    public void injectChatModel(ChatNotificationModel chatModel) {
        chatModel.dataStore = getMainModel();
    }

    /**
     * Call notifications read the groups model.
     */
    @Override
    public void injectCallModel(CallNotificationModel callModel) {
        callModel.contactStore = getBbidModel();
    }

    /**
     * The fields are public and the constructor is package-private, so code outside the package
     * gets a Builder only from builder() and sets the three modules directly before passing it to
     * the component's constructor.
     */
    public static final class Builder {
        public ServiceModule serviceModule;
        public PlatformModule platformModule;
        public ThreadingModule threadingModule;

        Builder() {
        }
    }
}
