/*
 * Boots the app process and holds its shared state in static fields. onCreate sets up crash
 * reporting and the dependency component, loads native libraries, and creates the models,
 * notification listeners and event tracking. It then starts and binds the background service,
 * configures image and HTTP caching, starts the setup monitors and fetches remote config. When the
 * service binds, serviceConnection pushes the service's model update streams and identity, device
 * and ready state into static holders, which the static getters read. Most static getters go
 * through instance, which onCreate sets only outside the RIM branch, so they must not be called
 * before onCreate has reached that point.
 */
package com.zennonix.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.zennonix.ap.Platform;
import com.zennonix.app.PYK.Contact2;
import com.zennonix.app.PYK.PykConfig;
import com.zennonix.app.PYK.PykManager;
import com.zennonix.app.PYK.PykUploader;
import com.welbetia.ads.AdsModel;
import com.welbetia.network.ActivityLifecycleTracker;
import com.welbetia.network.AppLifecycleHook;
import com.welbetia.analytics.EventTracker;
import com.welbetia.network.TimeInAppTracker;
import com.welbetia.async.Loader;
import com.welbetia.async.Result;
import com.welbetia.async.StateValue;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.AppLifecycleCallbacks;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bbid.BbidModel;
import com.welbetia.bbid.BbidModelImpl;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.contacts.ContactsSyncManager;
import com.welbetia.data.DataModel;
import com.welbetia.di.AppComponent;
import com.welbetia.di.AppComponentImpl;
import com.welbetia.di.AppInjector;
import com.welbetia.di.AppModule;
import com.welbetia.di.DaggerAppComponent;
import com.welbetia.di.PlatformModule;
import com.welbetia.di.ServiceModule;
import com.welbetia.di.ThreadingModule;
import com.welbetia.di.ViewModelModule;
import com.welbetia.contacts2.ContactMatches;
import com.welbetia.model.MainModel;
import com.welbetia.model.MainModelImpl;
import com.welbetia.model.cache.MemoryCache;
import com.welbetia.model.cache.conversation.ConversationCache;
import com.welbetia.monitor.MonitorRegistry;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.nativeservice.NativeListener;
import com.welbetia.nativeservice.NativeLoader;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.nativeservice.ServiceStatus;
import com.welbetia.setup.BackoffScheduler;
import com.welbetia.setup.SetupManager;
import com.welbetia.setup.SetupState;
import com.welbetia.ui.notification.BbmNotificationManager;
import com.welbetia.ui.notification.CallNotificationModel;
import com.welbetia.ui.notification.ChatNotificationModel;
import com.welbetia.ui.notification.MessageNotificationModel;
import com.welbetia.util.BbidUserPropertiesFetcher;
import com.welbetia.util.FileUtils2;
import com.welbetia.util.ForceRefreshTask;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.inlineimage.InlineImageRenderer;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.DefaultLogger;
import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;
import io.fabric.sdk.android.Kit;
import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.concurrency.PriorityThreadPoolExecutor;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dagger.internal.Preconditions;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.TrustManagerFactory;

/**
 * Static fields let code without a Context reach the models, trackers and service state, and the
 * prefetcher role is served by prefetchPostAds near the end of the class.
 */
public class Alaska extends MultiDexApplication implements BaseApplication, com.welbetia.util.UiUtils.PostAdsPrefetcher {
    /**
     * Set true only at the end of onServiceConnected, after every state holder has been filled;
     * onCreate resets it to false, and onServiceDisconnected leaves it unchanged.
     */
    private static boolean serviceReady;
    /**
     * Filled in the constructor from getApplicationContext(), which this class overrides to return
     * itself, so ctx is this Alaska object.
     */
    public static Context ctx;
    protected static AppModels appModels;
    private static SetupManager setupManager;
    /**
     * Assigned in onCreate only when the process is not killed; every static getter that
     * dereferences it throws NullPointerException if called earlier.
     */
    private static Alaska instance;
    private static EventTracker eventTracker;
    private static BbmNotificationManager notificationManager;
    private static PykConfig pykConfig;
    private static final LaunchTracker launchTracker = new LaunchTracker();
    public static boolean mockService = false;
    /**
     * These holders start with default objects and false, and are overwritten from the bound
     * service in onServiceConnected; until then isServiceLayerReady returns false.
     */
    private static StateValue<AccountState.IdentityState> identityState = new StateValue<>(new AccountState.IdentityState());
    private static StateValue<AccountState.DeviceState> deviceState = new StateValue<>(new AccountState.DeviceState());
    private static StateValue<Boolean> readyState = new StateValue<>(false);
    /**
     * Built lazily by getTrustManagerFactory; it stays null after a failed build, so the next call
     * tries again.
     */
    private static TrustManagerFactory trustManagerFactory = null;
    /**
     * Captured when the class loads and used as the zero point of getUptimeMillis.
     */
    private static long startTime = SystemClock.elapsedRealtime();
    public static final DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    private AppLifecycleCallbacks activityTracker;
    private ThreadExecutor executor;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so each method checks it
     * before reaching the service.
     */
    public BbmService.LocalBinder serviceBinder;
    public boolean webViewTimers;
    protected AppComponent appComponent;
    public ServiceModule serviceModule;
    public PlatformModule platformModule;
    /**
     * Holds the result of bindService; bindServiceLayer returns early while it is true, so the
     * connection is never bound twice.
     */
    private boolean serviceBound;
    public ObservableValue<Boolean> settingsChanged = new ObservableValue<>(Boolean.FALSE);
    public ObservableValue<Boolean> pykLimitReached = new ObservableValue<>(false);
    /**
     * PykSentinelLimitHit clears this when it runs.
     */
    public Runnable pendingRunnable = null;
    public Handler handler = new Handler();
    public boolean wearAppInstalled = false;
    public boolean notificationSplashShown = false;
    /**
     * Computes the account status from the bound service layer; both connection callbacks
     * invalidate it so the next get recomputes against the current binder.
     */
    private Loader<AccountState.AccountStatus> connectionStateFetcher = new Loader<AccountState.AccountStatus>() {
        @Override
        protected final AccountState.AccountStatus compute() throws TaskException {
            // Reads serviceBinder at compute time, so an unbound app yields UNKNOWN instead of a
            // stale status.
            return Alaska.this.serviceBinder != null ? BbmService.getServiceLayer(Alaska.this.serviceBinder.getService()).getAuthorizationState() : AccountState.AccountStatus.UNKNOWN;
        }
    };
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Logger.info("Alaska onServiceDisconnected component %s", component);
            // The binder is cleared before invalidation so the recomputed status is UNKNOWN.
            Alaska.this.serviceBinder = null;
            Alaska.this.connectionStateFetcher.invalidate();
        }

        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            Logger.info("Alaska onServiceConnected component %s", component);
            // Only a LocalBinder from this process can be cast; any other binder is logged and
            // ignored, leaving all state and serviceReady unchanged.
            if (service instanceof BbmService.LocalBinder) {
                Alaska.this.serviceBinder = (BbmService.LocalBinder) service;
                ((NativeListener) Alaska.getDataNativeModel()).update(checkNotNull(Alaska.this.serviceBinder.getService().dataModelUpdates));
                ((NativeListener) Alaska.getMainNativeModel()).update(checkNotNull(Alaska.this.serviceBinder.getService().mainModelUpdates));
                ((NativeListener) Alaska.getBbidNativeModel()).update(checkNotNull(Alaska.this.serviceBinder.getService().bbidModelUpdates));
                // Identity and device state are copied only after the three models have their
                // update streams; checkNotNull throws if the service has not filled them.
                Alaska.identityState.set(checkNotNull(Alaska.this.serviceBinder.getService().identityState));
                Alaska.deviceState.set(checkNotNull(Alaska.this.serviceBinder.getService().deviceState));
                // Feeds isServiceLayerReady; the service layer's isReady result must be non-null
                // or checkNotNull throws.
                Alaska.readyState.set(checkNotNull(BbmService.getServiceLayer(Alaska.this.serviceBinder.getService()).isReady()));
                Alaska.this.connectionStateFetcher.invalidate();
                // Must follow the identityState update above, because resetBbidIfNeeded reads
                // identityState to decide whether to reset.
                Alaska.this.resetBbidIfNeeded();
                Alaska.this.updateGlympse();
                // Set last, so isServiceReady only reports true after every holder above is
                // filled.
                serviceReady = true;
            } else {
                Logger.error("Error - Different process trying to bind, service: " + service.toString() + " to pid "
                        + android.os.Process.myPid());
            }
        }
    };
    /**
     * markConversationPaneOpen stamps its lastMillis with wall-clock time.
     */
    public final ElapsedTimer conversationPaneTimer = new ElapsedTimer("Opening conversation pane");
    /**
     * Starts empty, so get() returns null until a ContactMatches is stored.
     */
    public WeakReference<ContactMatches> contactMatchesRef = new WeakReference<>(null);

    // Default display options for the shared image loader.
    static {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        builder.imageScaleType(ImageScaleType.NONE);
        builder.cacheInMemory(true);
        // These static options keep images only in memory, while the loader-wide defaults set in
        // onCreate also cache on disk.
        builder.cacheOnDisk(false);
        displayOptions = builder.build();
    }

    /**
     * getApplicationContext is overridden to return this, so the call works even though no base
     * context is attached yet.
     */
    public Alaska() {
        ctx = getApplicationContext();
    }

    /**
     * Time since the class loaded, in milliseconds of elapsed realtime; for example, if the class
     * loaded at 1000 and the clock now reads 4500, the result is 3500.
     */
    public static long getUptimeMillis() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public static boolean isServiceReady() {
        return serviceReady;
    }

    /**
     * All three native-model getters reach the component through instance, so they fail with
     * NullPointerException before onCreate.
     */
    public static NativeModel getMainNativeModel() {
        return getMainModel().service.model;
    }

    public static NativeModel getBbidNativeModel() {
        return getBbidModel().service.model;
    }

    public static NativeModel getDataNativeModel() {
        return getDataModel().connection.model;
    }

    public static AppModels getAppModels() {
        return appModels;
    }

    public static DataModel getDataModel() {
        return instance.appComponent.getDataModel();
    }

    public static MainModel getMainModel() {
        return instance.appComponent.getMainModel();
    }

    /**
     * The ads model (the component's getLogger yields it).
     */
    public static DataModel getAdsModel() {
        return instance.appComponent.getDataModel();
    }

    /**
     * getVersionName returns "" when the package info cannot be read, so this is false in that
     * case too.
     */
    public static boolean isInternalVersion() {
        String versionName = instance.getVersionName();
        return versionName != null && versionName.startsWith("99.");
    }

    /**
     * Works on a local copy of the binder so a disconnect that nulls the field between the checks
     * and the call cannot cause a NullPointerException here; it does nothing when unbound or when
     * the service layer is null.
     */
    public final void refreshKeepAlive() {
        if (serviceBinder != null) {
            BbmService.LocalBinder binder = serviceBinder;
            if (BbmService.getServiceLayer(binder.getService()) != null) {
                BbmService.getServiceLayer(binder.getService()).refresh();
            }
        }
    }

    /**
     * Whether the bound service layer reports the fatal error that keeps the service from running:
     * setup shows its fatal error screen while this is true.
     */
    public static boolean isReadyState() {
        // Returns false before onCreate has set instance or while no service is bound.
        if (instance == null || instance.serviceBinder == null) {
            return false;
        }
        Result<Boolean> fatal = BbmService.getServiceLayer(instance.serviceBinder.getService()).getFatalErrorState();
        // A null result counts as false.
        return fatal != null && fatal.get();
    }

    /**
     * The PYK (people you know) results as setup counts them.
     */
    public static PykManager getPykManager() {
        // Each call wraps the shared pykConfig in a new PykManager; pykConfig is null until the
        // last steps of onCreate.
        return new PykManager(pykConfig);
    }

    /**
     * Starts the PYK contact upload when the user allowed it and an uploader is set.
     */
    public static void startPykScan() {
        // Uploads only when the upload flag is set and the uploader reference currently holds an
        // uploader; otherwise nothing happens.
        if (isPykUploadEnabled()) {
            PykUploader uploader = pykConfig.uploaderRef.get();
            if (uploader != null) {
                uploader.upload();
            }
        }
    }

    public static boolean isServiceLayerReady() {
        return readyState.get();
    }

    public static BbidModel getBbidModel() {
        return instance.appComponent.getBbidModel();
    }

    public static EventTracker getEventTracker() {
        return eventTracker;
    }

    public static SharedPreferences getDefaultPreferences() {
        // Needs instance, so it is usable only after onCreate has set it.
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * The app's default preferences, under the name the screens call them by.
     */
    public static AppPreferences getPreferences() {
        // Each call makes a new wrapper over the same default preferences.
        return new AppPreferences(getDefaultPreferences());
    }

    public static LaunchTracker getLaunchTracker() {
        return launchTracker;
    }

    public static BbmNotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Returns null while no service is bound or the binder has no service.
     */
    public final ContactsSyncManager getContactsSyncManager() {
        if (serviceBinder != null) {
            BbmService service = serviceBinder.getService();
            if (service != null) {
                return service.contactsManager;
            }
        }
        return null;
    }

    public static AccountState.IdentityState getIdentityState() throws TaskException {
        return identityState.get();
    }

    public static AccountState.DeviceState getDeviceState() throws TaskException {
        return deviceState.get();
    }

    public static AppSettings getSettings() {
        return instance.appComponent.getSettings();
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * The event tracker, under the name the timing code calls it by.
     */
    public static EventTracker getConfigEntries() {
        // Returns the same tracker as getEventTracker.
        return eventTracker;
    }

    @Override
    public final SetupManager getSetupManager() {
        // onCreate also stores this manager in the static setupManager field, which
        // isSetupBlocking reads.
        return appComponent.getSetupManager();
    }

    public static Alaska getInstance() {
        return instance;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs; cache trimming happens in onTrimMemory.
        Logger.info("onLowMemory", Alaska.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The store's placeholder avatars take the application context here.
        com.welbetia.model.StorePlaceholders.init(this);
        // The identity library (sign-in and account screens, tokens) takes the application context
        // once, before anything asks it for its state.
        com.garrobex.ids.IDS.init(this);
        // Remote config is initialized here so the fetch at the end of onCreate has an initialized
        // instance.
        RemoteConfig.getInstance().initialize(this);
        com.jalsafen.plentycore.PlentyCore.getInstance(this);
        // Crash reporting is built enabled and installed with the Answers kit before any model or
        // service is created.
        Crashlytics crashlytics = new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();
        Fabric.Builder fabricBuilder = new Fabric.Builder(this);
        Kit[] kits = {crashlytics, new Answers()};
        if (fabricBuilder.kits != null) {
            throw new IllegalStateException("Kits already set.");
        }
        fabricBuilder.kits = kits;
        // This flag is false here, so the branch below builds the default logger.
        fabricBuilder.debuggable = false;
        // Each builder field still null gets a default: a priority thread pool, a main-looper
        // handler, a logger, the package name as app identifier and an empty initialization
        // callback.
        if (fabricBuilder.threadPoolExecutor == null) {
            fabricBuilder.threadPoolExecutor = PriorityThreadPoolExecutor.create();
        }
        if (fabricBuilder.handler == null) {
            fabricBuilder.handler = new Handler(Looper.getMainLooper());
        }
        if (fabricBuilder.logger == null) {
            if (fabricBuilder.debuggable) {
                fabricBuilder.logger = new DefaultLogger(Log.DEBUG);
            } else {
                fabricBuilder.logger = new DefaultLogger();
            }
        }
        if (fabricBuilder.appIdentifier == null) {
            fabricBuilder.appIdentifier = fabricBuilder.context.getPackageName();
        }
        if (fabricBuilder.initializationCallback == null) {
            fabricBuilder.initializationCallback = InitializationCallback.EMPTY;
        }
        Map kitMap;
        if (fabricBuilder.kits == null) {
            kitMap = new HashMap<>();
        } else {
            // The kit map is built from the two kits set above; the empty-map branch applies only
            // when no kits were set.
            kitMap = Fabric.getKitMap(Arrays.asList(fabricBuilder.kits));
        }
        IdManager kitInfo = new IdManager(fabricBuilder.context, fabricBuilder.appIdentifier, fabricBuilder.appInstallIdentifier, kitMap.values());
        // The Fabric instance is created directly from the filled builder fields and installed as
        // the process-wide singleton.
        Fabric.setFabric(new Fabric(fabricBuilder.context, kitMap, fabricBuilder.threadPoolExecutor, fabricBuilder.handler, fabricBuilder.logger,
                fabricBuilder.debuggable, fabricBuilder.initializationCallback, kitInfo));
        // Both modules are kept in fields because createServiceLayer reuses serviceModule for
        // every activity component.
        ServiceModule newServiceModule = new ServiceModule(this);
        PlatformModule newPlatformModule = new PlatformModule(this);
        serviceModule = newServiceModule;
        platformModule = newPlatformModule;
        DaggerAppComponent.Builder componentBuilder = DaggerAppComponent.builder();
        componentBuilder.serviceModule = Preconditions.checkNotNull(newServiceModule);
        componentBuilder.platformModule = Preconditions.checkNotNull(newPlatformModule);
        if (componentBuilder.platformModule == null) {
            throw new IllegalStateException(PlatformModule.class.getCanonicalName() + " must be set");
        }
        if (componentBuilder.serviceModule == null) {
            throw new IllegalStateException(ServiceModule.class.getCanonicalName() + " must be set");
        }
        // The threading module is the only component module that gets a default here.
        if (componentBuilder.threadingModule == null) {
            componentBuilder.threadingModule = new ThreadingModule();
        }
        appComponent = new DaggerAppComponent(componentBuilder, (byte) 0);
        // A fresh process starts with serviceReady false until the service connects.
        serviceReady = false;
        connectionStateFetcher.forceLoad = true;
        // On this manufacturer the process kills itself, so none of the setup below runs and
        // instance stays null.
        if (Build.MANUFACTURER.equalsIgnoreCase("RIM")) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // Log files go under the app's private files directory.
            Logger.setLogDirectory(getFilesDir().getAbsolutePath() + "/logs");
            // Locale.US keeps the timestamp digits and format stable whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            Logger.info("BBM Version: %s, build: %s Date: %s", getVersionName(), BuildInfo.buildId, format.format(new Date()));
            Logger.info("onCreate", Alaska.class);
            // Must be set before the static getters used below (getMainModel, getAdsModel,
            // getSetupManager), which all read instance.
            instance = this;
            // Installed early so crashes during the rest of startup reach the CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            Logger.trace("BBM UI loading native libraries");
            // Native libraries are loaded before the settings and models are created.
            NativeLoader.load(this);
            Logger.trace("BBM UI done loading native libraries");
            Logger.trace("BBM UI Loading Settings");
            // Called only to create the settings at this point; the returned object is not kept.
            appComponent.getSettings();
            Logger.trace("BBM UI done loading Settings");
            Logger.trace("BBM UI create application models");
            MainModelImpl mainModel = appComponent.getMainModel();
            BbidModelImpl bbidModel = appComponent.getBbidModel();
            appComponent.getDataModel();
            // A non-null appModels marks that the models exist; onTrimMemory checks it before
            // touching the conversation cache.
            appModels = new AppModels();
            Logger.trace("BBM UI done creating application models");
            // Ad properties are refreshed only when ads are not disabled.
            if (!UiUtils.isAdsDisabled()) {
                Logger.trace("BBM UI calling ads refresh device properties");
                getMainModel().adsRefresher.refresh();
                getAdsModel().collectDeviceProperties();
                Logger.trace("BBM UI done calling ads refresh device properties");
            }
            Logger.trace("BBM UI creating NotificationModels");
            // Chat and message notifications follow the main native model, while call
            // notifications follow the bbid native model.
            ChatNotificationModel chatModel = new ChatNotificationModel(mainModel.service.model);
            MessageNotificationModel messageModel = new MessageNotificationModel(mainModel.service.model);
            CallNotificationModel callModel = new CallNotificationModel(bbidModel.service.model);
            Logger.trace("BBM UI done creating NotificationModels");
            // Only the chat and call models get injected dependencies; the message model is used
            // as constructed.
            appComponent.injectChatModel(chatModel);
            appComponent.injectCallModel(callModel);
            Logger.trace("BBM UI starting NotificationManager");
            notificationManager = new BbmNotificationManager(this);
            notificationManager.addListener(chatModel);
            notificationManager.addListener(messageModel);
            notificationManager.addListener(callModel);
            Logger.trace("BBM UI done starting NotificationManager");
            Logger.trace("BBM UI starting EventTracker");
            EventTracker tracker = new EventTracker(this);
            eventTracker = tracker;
            // The tracker's lifecycle hook registers its activity callbacks on this application so
            // activity changes reach the tracker.
            AppLifecycleHook lifecycleHook = tracker.lifecycleHook;
            lifecycleHook.application.registerActivityLifecycleCallbacks(lifecycleHook.callbacks);
            tracker.sessionTimer.tracker.start();
            getMainModel().service.model.addListener(tracker.eventListener);
            Logger.trace("BBM UI done starting EventTracker");
            Logger.trace("BBM UI starting BBMTracker");
            mainModel.service.model.addListener(appComponent.getBbmTracker());
            Logger.trace("BBM UI done starting BBMTracker");
            // Counted on every process start, not only on the first launch.
            eventTracker.trackCount(this, "mixpanel_number_of_app_starts");
            // Runs before the upgrade handling below, and writes the version codes to preferences
            // as a side effect.
            boolean upgradeCase = checkVersionChange();
            Logger.trace("BBM UI start service layer");
            Logger.info("Alaska maybe startServiceLayer, LOAD_SHUNT %s, IsBound %s", false,
                    serviceBound);
            // The service is started before binding: a started service keeps running until stopped
            // even after the app unbinds, and binding with flags 0 connects only to a service that
            // already exists.
            if (!serviceBound) {
                Intent bbmServiceIntent = new Intent(getApplicationContext(), BbmService.class);
                bbmServiceIntent.putExtra("com.welbetia.BBMService.mock_service", mockService);
                startService(bbmServiceIntent);
                bindServiceLayer();
                Logger.trace("BBM UI done calling start service layer");
            }
            DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
            imageOptionsBuilder.cacheInMemory(true);
            imageOptionsBuilder.cacheOnDisk(true);
            DisplayImageOptions imageOptions = imageOptionsBuilder.build();
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
            // 5242880 bytes is 5 × 1024 × 1024, a 5 MiB in-memory bitmap cache.
            LruMemoryCache lruMemoryCache = new LruMemoryCache(5242880);
            // memoryCache() warns itself when memoryCacheSize() was also called.
            builder.memoryCache(lruMemoryCache);
            builder.defaultDisplayImageOptions(imageOptions);
            try {
                // If creating the disk cache throws, no disk cache is set and build() makes the
                // default one.
                File imageCache = getCacheDir();
                Logger.debug("imagecache directory: %s", imageCache);
                // A maximum size of 0 leaves the disk cache unlimited.
                LruDiskCache diskCache = new LruDiskCache(imageCache, new HashCodeFileNameGenerator(), 0L);
                // diskCache() warns itself when the size, file count or file name generator was
                // also set.
                builder.diskCache(diskCache);
            } catch (IOException e) {
                Logger.errorWithCause(e, "Unable to instantiate imageloader diskCache");
            }
            // The loader is a process-wide singleton, configured once here.
            imageLoader = ImageLoader.getInstance();
            ImageLoader loader = imageLoader;
            // build() fills every option not set above with the library's defaults (executors,
            // file name generator, downloader, decoder); the 5 MiB memory cache set above is kept.
            loader.init(builder.build());
            try {
                // 10485760 bytes is a 10 MiB HTTP response cache in the cache directory; if
                // installing it fails, the error is logged and startup continues without it.
                HttpResponseCache.install(new File(getCacheDir(), "HttpResponseCache"), 10485760L);
            } catch (IOException e2) {
                Logger.logException(e2);
            }
            Logger.trace("BBM UI starting SetupManager");
            // The manager comes from the component and is also kept statically for
            // isSetupBlocking.
            SetupManager manager = getSetupManager();
            setupManager = manager;
            MonitorRegistry.MonitorType restoreMonitorType = MonitorRegistry.MonitorType.SETUP_MANAGER_RESTORE_MONITOR;
            MonitorRegistry.MonitorType.initialize();
            manager.restoreMonitor.start();
            MonitorRegistry.MonitorType bbidMonitorType = MonitorRegistry.MonitorType.SETUP_MANAGER_BBID_MONITOR;
            MonitorRegistry.MonitorType.initialize();
            manager.bbidCredentialsMonitor.start();
            // The shared backoff is reset and enabled before its retry task starts, so the task
            // begins from a fresh state.
            BackoffScheduler backoff = manager.sharedState;
            backoff.reset();
            backoff.enabled = true;
            backoff.retryTask.start();
            manager.activeScreenMonitor.start();
            manager.contactState.whatsNewTask.start();
            manager.globalBbidStateMonitor.start();
            manager.globalSetupStateMonitor.start();
            manager.globalUpgradeMonitor.start();
            manager.globalUpinMonitor.start();
            Logger.trace("BBM UI done starting SetupManager");
            try {
                // getPackageInfo throws NameNotFoundException when the wearable app package is
                // absent, which is how absence is detected; any other exception is logged and
                // leaves the flag at its default false.
                getPackageManager().getPackageInfo("com.google.android.wearable.app", 0);
                wearAppInstalled = true;
                Logger.info("Mixpanel wear app is  installed");
            } catch (PackageManager.NameNotFoundException e) {
                wearAppInstalled = false;
                Logger.info("Mixpanel wear app is not installed");
            } catch (Exception e3) {
                Logger.logException(e3);
            }
            // After an upgrade, a forced refresh is posted 600000 ms (10 minutes) later on this
            // thread's looper, both image caches are emptied, raw files are marked to be copied
            // again and remote config is fetched with a forced server sync; a fresh install or
            // unchanged version fetches without forcing.
            if (upgradeCase) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Alaska alaska = Alaska.this;
                        TaskRunner.run(new ForceRefreshTask(alaska));
                    }
                }, 600000L);
                ImageLoader sharedLoader = ImageLoader.getInstance();
                sharedLoader.clearDiskCache();
                sharedLoader.clearMemoryCache();
                PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean("raw_files_already_copied", false)
                        .apply();
                Logger.info("Alaska in a upgrade case, force refresh the firebase remote configs ");
                RemoteConfig.getInstance().fetch(true);
            } else {
                Logger.info("Alaska not in upgrade case, refresh the firebase remote configs without forcing server sync");
                RemoteConfig.getInstance().fetch(false);
            }
            activityTracker = new AppLifecycleCallbacks();
            registerActivityLifecycleCallbacks(activityTracker);
            Logger.trace("BBM UI onCreate done");
            // pykConfig is assigned only here, at the end of onCreate, so the static PYK methods
            // throw NullPointerException if used before startup completes.
            pykConfig = appComponent.getPykConfig();
            // Called only so the component creates the wallet store now; the result is not kept.
            appComponent.getWalletStore();
            TimeInAppTracker timeInAppTracker = instance.appComponent.getTimeInAppTracker();
            registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(timeInAppTracker));
        }
    }

    /**
     * Needs instance and eventTracker from onCreate: it flags settingsChanged for observers,
     * starts the tracker's user-setting monitor, sends a user-name change carrying the device UUID
     * and forces a remote config fetch.
     */
    public static void refreshSettings() {
        MonitorRegistry.MonitorType settingsMonitorType = MonitorRegistry.MonitorType.BBM_SERVICE_SETTINGS_MONITOR;
        MonitorRegistry.MonitorType.initialize();
        instance.settingsChanged.set(true);
        EventTracker tracker = Alaska.eventTracker;
        MonitorRegistry.MonitorType mixpanelUserType = MonitorRegistry.MonitorType.EVENT_TRACKER_MIXPANEL_USER_SETTING;
        MonitorRegistry.MonitorType.initialize();
        tracker.mixpanelUser.start();
        MainModel mainModel = getMainModel();
        String uuid = FileUtils2.getUuid();
        mainModel.send(new MainModelImpl.Messages.UserNameChange(uuid));
        RemoteConfig.getInstance().fetch(true);
    }

    /**
     * Builds a per-activity component on top of the app component, sharing the app's serviceModule
     * and a new AppModule for the given activity; before onCreate, appComponent is null and
     * checkNotNull throws.
     */
    public final AppInjector createServiceLayer(BaliWatchedActivity activity) {
        AppComponentImpl.Builder builder = AppComponentImpl.builder();
        builder.appComponent = Preconditions.checkNotNull(appComponent);
        builder.appModule = Preconditions.checkNotNull(new AppModule(activity));
        builder.serviceModule = Preconditions.checkNotNull(serviceModule);
        builder.viewModelModule = Preconditions.checkNotNull(new ViewModelModule());
        if (builder.appModule == null) {
            throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
        }
        if (builder.serviceModule == null) {
            builder.serviceModule = new ServiceModule(this);
        }
        if (builder.viewModelModule == null) {
            builder.viewModelModule = new ViewModelModule();
        }
        if (builder.appComponent == null) {
            throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
        }
        return new AppComponentImpl(builder, (byte) 0);
    }

    public final AppComponent getAppComponent() {
        return appComponent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * bindService returns false when the bind fails, which leaves serviceBound false so a later
     * call tries again.
     */
    public final void bindServiceLayer() {
        if (serviceBound) {
            Logger.trace("bindServiceLayer, already bound, ignore");
            return;
        }
        Intent bbmServiceIntent = new Intent(getApplicationContext(), BbmService.class);
        bbmServiceIntent.putExtra("com.welbetia.BBMService.mock_service", mockService);
        serviceBound = bindService(bbmServiceIntent, this.serviceConnection, 0);
        if (!serviceBound) {
            Logger.trace("bindServiceLayer, failed to bind to service");
        }
    }

    /**
     * Returns "" instead of null when the package info cannot be read.
     */
    public final String getVersionName() {
        String versionName;
        try {
            versionName = getOwnPackageInfo().versionName;
        } catch (Exception e) {
            Logger.errorWithCause(e, "getVersionName() version name not returned");
            versionName = "";
        }
        return versionName;
    }

    /**
     * Returns 0 when nothing is stored or the read fails; checkVersionChange writes the stored
     * value.
     */
    private static int getPreviousVersionCode() {
        int previousCode = 0;
        try {
            previousCode = PreferenceManager.getDefaultSharedPreferences(instance).getInt("previous_version_code", 0);
        } catch (Exception e) {
            Logger.errorWithCause(e, "getPreviousVersion() version code not returned");
        }
        return previousCode;
    }

    /**
     * True whenever no previous version code is stored, which includes a failed read.
     */
    public static boolean isFirstInstall() {
        return getPreviousVersionCode() == 0;
    }

    /**
     * Compares the stored current code with the installed one: equal codes return whether the
     * stored code is 1 (250 and 250 give false). A change, say 250 to 260, stores 250 as previous,
     * 260 as current, requests a config wipe and returns true; a fresh install (0 to 260) returns
     * false. A failed package lookup returns false and writes nothing.
     */
    private boolean checkVersionChange() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        int previousCode = prefs.getInt("current_version_code", 0);
        int installingVersionCode;
        try {
            installingVersionCode = getOwnPackageInfo().versionCode;
            if (previousCode == installingVersionCode) {
                return previousCode == 1;
            }
        } catch (Exception e) {
            Logger.errorWithCause(e, "Failed to retrieve installingVersionCode, aborting updateVersionCode");
            return false;
        }
        Logger.info("Detected a version code change");
        // Each value is written with its own editor and apply call.
        prefs.edit().putInt("previous_version_code", previousCode).apply();
        prefs.edit().putInt("current_version_code", installingVersionCode).apply();
        prefs.edit().putBoolean("need_to_wipe_cfg", true).apply();
        return previousCode != 0;
    }

    private PackageInfo getOwnPackageInfo() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    /**
     * Without fine-location permission a running GlympseManager is stopped and its monitors
     * disposed; with permission it is started only if not already running, and otherwise nothing
     * changes.
     */
    public final void updateGlympse() {
        if (!PermissionUtils.hasPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION")) {
            Logger.trace("BBM UI cannot start Glympse. Permission denied");
            if (GlympseManager.getInstance().glympse != null) {
                GlympseManager glympseManager = GlympseManager.getInstance();
                if (glympseManager.glympse != null) {
                    glympseManager.glympse.stop();
                    glympseManager.locationMonitor.dispose();
                    glympseManager.ticketMonitor.dispose();
                    glympseManager.glympse = null;
                }
            }
        } else if (GlympseManager.getInstance().glympse == null) {
            Logger.trace("BBM UI starting Glympse");
            GlympseManager.getInstance().start(this);
            Logger.trace("BBM UI done starting Glympse");
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.info("onTrimMemory", Alaska.class);
        String levelName;
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                levelName = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                levelName = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                levelName = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                levelName = "TRIM_MEMORY_UI_HIDDEN";
                break;
            case TRIM_MEMORY_BACKGROUND:
                levelName = "TRIM_MEMORY_BACKGROUND";
                break;
            case TRIM_MEMORY_MODERATE:
                levelName = "TRIM_MEMORY_MODERATE";
                break;
            case TRIM_MEMORY_COMPLETE:
                levelName = "TRIM_MEMORY_COMPLETE";
                break;
            default:
                levelName = "unknown";
                break;
        }
        Logger.info("Trim Memory level %d %s", level, levelName);
        // UI_HIDDEN: the app moved to the background, so the process state and tracker are
        // updated.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Platform.setProcessState(Platform.PROCESS_STATE_INACTIVE);
            if (eventTracker != null) {
                eventTracker.onAppBackgrounded(this);
            }
        }
        // The trim levels rise in severity (RUNNING_MODERATE 5, RUNNING_LOW 10, RUNNING_CRITICAL
        // 15, UI_HIDDEN 20, BACKGROUND 40, MODERATE 60, COMPLETE 80), so every known level except
        // RUNNING_MODERATE evicts these caches.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            InlineImageRenderer.getInstance(getApplicationContext()).bitmapCache.evictAll();
            MemoryCache memoryCache = appComponent.getMemoryCache();
            if (memoryCache != null) {
                memoryCache.trim();
            }
        }
        // These caches are cleared at every trim level, including RUNNING_MODERATE and unknown
        // levels.
        UiUtils.clearCaches();
        ImageLoader.getInstance().clearMemoryCache();
        // appModels is null when onCreate did not get as far as creating the models, and then the
        // main model is not touched.
        if (appModels != null) {
            ConversationCache conversationCache = getMainModel().conversationCache;
            conversationCache.index.evictAll();
            conversationCache.entries.clear();
        }
    }

    @Override
    public final boolean isSetupBlocking() {
        SetupState currentState = setupManager.getActiveScreen().screen;
        if (currentState == SetupState.STATE_NOTIFICATION_SPLASH || currentState == SetupState.STATE_NOTIFICATION_SPLASH_XIAOMI) {
            return this.notificationSplashShown;
        } else {
            if (currentState == null || currentState == SetupState.STATE_MAIN_UI || currentState == SetupState.STATE_PENDING || currentState == SetupState.STATE_PENDING_BBID_WEB_REFRESH) {
                return false;
            }
            return true;
        }
    }

    public final void resetBbidIfNeeded() {
        // Reads the identity state pushed in onServiceConnected.
        if (Alaska.getIdentityState().resetNeeded) {
            resetBbidUserProperties();
        }
    }

    /**
     * Resets the service layer only when bound, then clears the cached bbid and pin to empty
     * strings and refreshes the fetcher so it loads them again.
     */
    public final void resetBbidUserProperties() {
        if (serviceBinder != null) {
            BbmService.getServiceLayer(serviceBinder.getService()).reset();
        }
        BbidUserPropertiesFetcher bbidFetcher = getSettings().bbidUserPropertiesFetcher;
        Logger.debug("BbidUserPropertiesFetcher: data is reset");
        bbidFetcher.bbid = "";
        bbidFetcher.pin = "";
        bbidFetcher.refresh();
    }

    public final void markConversationPaneOpen() {
        // Wall-clock time, unlike onConversationOpening, which uses elapsed realtime.
        this.conversationPaneTimer.lastMillis = System.currentTimeMillis();
    }

    /**
     * The PYK methods below all dereference pykConfig, which onCreate assigns as its last steps.
     */
    public static Result<List<Contact2>> getPykItems() {
        return pykConfig.fetchItems();
    }

    public static PykConfig getPykConfig() {
        return pykConfig;
    }

    public static boolean isPykUploadEnabled() {
        return pykConfig.uploadEnabled.get();
    }

    public static void flushPyk() {
        pykConfig.flusher.flush();
    }

    @Override
    public final AccountState.AccountStatus getConnectionState() {
        // Served by the loader, which yields UNKNOWN while no service is bound.
        return this.connectionStateFetcher.get();
    }

    @Override
    public final AccountState.AccountStatus getAccountStatus() {
        return getConnectionState();
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    public static TrustManagerFactory getTrustManagerFactory() {
        // Built once on first use: every certificate in the bundled PEM asset goes into an empty
        // in-memory keystore, which then initializes an X509 trust manager factory. Any failure is
        // logged and leaves the field null, so the next call rebuilds it.
        if (trustManagerFactory == null) {
            InputStream is = null;
            try {
                is = instance.getAssets().open("certs/ca.pem");
                KeyStore keyStore = KeyStore.getInstance("BKS");
                // Loading with a null stream and null password creates an empty keystore.
                keyStore.load(null, null);
                Iterator<? extends Certificate> certificates = CertificateFactory.getInstance("X.509")
                        .generateCertificates(is).iterator();
                int index = 0;
                while (certificates.hasNext()) {
                    X509Certificate cert = (X509Certificate) certificates.next();
                    // Aliases are numbered in file order, so three certificates become cert0,
                    // cert1 and cert2.
                    keyStore.setCertificateEntry("cert" + index, cert);
                    index++;
                }
                trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(keyStore);
            } catch (Exception e) {
                Logger.logException(e);
                trustManagerFactory = null;
            } finally {
                // The asset stream is closed in every case; a failure to close is only logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                }
            }
        }
        return trustManagerFactory;
    }

    public final Executor getExecutor() {
        // Created lazily on first use.
        if (this.executor == null) {
            this.executor = new ThreadExecutor();
        }
        return this.executor;
    }

    /**
     * Writes the preference only when the value changes; switching it on starts an upload right
     * away when an uploader is available, and switching it off starts nothing.
     */
    public static void setPykUploadAllowed(boolean allowed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        if (prefs.getBoolean("icerberg_upload_allowed", false) != allowed) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("icerberg_upload_allowed", allowed);
            editor.apply();
            if (allowed) {
                PykUploader uploader = pykConfig.uploaderRef.get();
                if (uploader != null) {
                    uploader.upload();
                }
            }
        }
    }

    public final void setWebViewTimers(boolean newValue) {
        // Stores and logs only real changes, so repeated calls with the same value do nothing.
        if (newValue != this.webViewTimers) {
            Logger.info("Alaska: WebViewTimers currentValue=" + this.webViewTimers + " newValue=" + newValue);
            this.webViewTimers = newValue;
        }
    }

    public static StateValue<AccountState.IdentityState> getIdentityStateValue() {
        return identityState;
    }

    @Override
    public final boolean isServiceUnavailable() throws TaskException {
        // The service counts as unavailable as soon as either native model reports FAILED.
        return getMainModel().service.model.getStatus() == ServiceStatus.FAILED || getBbidModel().service.model.getStatus() == ServiceStatus.FAILED;
    }

    /**
     * Each task runs on a new thread; no threads are pooled or reused.
     */
    private final class ThreadExecutor implements Executor {
        @Override
        public final void execute(Runnable runnable) {
            new Thread(runnable).start();
        }
    }

    /**
     * When the user last started opening a conversation (elapsed realtime, ms), so the
     * conversation screen can tell how long opening took.
     */
    public long conversationOpeningTime;

    public final void onConversationOpening() {
        // Elapsed realtime is not affected by changes to the wall clock, so the measured opening
        // time stays correct.
        conversationOpeningTime = android.os.SystemClock.elapsedRealtime();
        AppLogger.logPerformance("start", "Conversation");
    }

    /**
     * The device calendars of the user's groups, kept by the groups calendar account; made once
     * the app may write the calendar.
     */
    private com.welbetia.calendar.GroupCalendarManager groupCalendarManager;

    /**
     * Synchronized so concurrent callers create at most one manager; the calendar account is named
     * by the app_name string.
     */
    public final synchronized void initGroupCalendar() {
        if (groupCalendarManager == null) {
            groupCalendarManager = new com.welbetia.calendar.GroupCalendarManager(getContentResolver(),
                    new android.accounts.Account(getString(R.string.app_name), "com.welbetia.calendar"));
        }
    }

    /**
     * Starts the group calendars when the app may write the calendar (granted earlier).
     */
    public final void checkCalendarSync() {
        // Without the write permission the manager is not created, and getGroupCalendarManager
        // keeps returning null.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            initGroupCalendar();
        }
    }

    public final synchronized com.welbetia.calendar.GroupCalendarManager getGroupCalendarManager() {
        return groupCalendarManager;
    }

    /**
     * Whether a wearable is connected to the device; no wearable service is used here, so none is.
     */
    public static final class WearableState {
        /**
         * Volatile so a write on one thread is seen by reads on other threads; it defaults to
         * false.
         */
        public volatile boolean connected;
    }

    private static final WearableState wearableState = new WearableState();

    public static WearableState getWearableState() {
        return wearableState;
    }

    /**
     * What the settings show of the user's sign-in account: the user name ("" until the sign-in
     * service has answered).
     */
    public static final class BbidInfo {
        public final String userName;

        BbidInfo(String userName) {
            this.userName = userName;
        }
    }

    public static BbidInfo getBbidInfo() {
        AccountState.IdentityState state = identityState.get();
        // A new object is built on each call from the current identity state.
        return new BbidInfo(state == null || state.username == null ? "" : state.username);
    }

    /**
     * Asks the ads model for the feed's post ads when ads are on (the model keeps the request it
     * already holds, so force changes nothing here).
     */
    @Override
    public void prefetchPostAds(boolean force) {
        DataModel adsModel = getAdsModel();
        // Asks for post ads only when the ads model exists and reports ads enabled.
        if (adsModel != null && adsModel.isAdsEnabled()) {
            adsModel.getPostAds();
        }
    }

    /**
     * One registry per process, created when the class loads.
     */
    private static final com.welbetia.monitor.MonitorRegistry monitorRegistry = new com.welbetia.monitor.MonitorRegistry();

    /** The registry of the app's monitors (its state is per monitor type). */
    public static com.welbetia.monitor.MonitorRegistry getMonitorRegistry() {
        return monitorRegistry;
    }
}
