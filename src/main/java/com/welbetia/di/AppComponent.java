/*
 * Declares the app-wide dependency graph: getters that hand out shared services, models,
 * executors, preferences, configuration and build strings, plus inject methods that fill the
 * fields of objects created elsewhere. Several getter names describe something other than the type
 * they return (getImageCache returns an AnalyticsLogger, getEventBus a DataStore), so pick a
 * getter by its return type. Some types are reachable through two getters. Nothing in this
 * interface says whether those pairs return one shared instance or separate ones.
 */
package com.welbetia.di;

import android.content.SharedPreferences;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppSettings;
import com.zennonix.app.BbmService;
import com.zennonix.app.PYK.PykConfig;
import com.zennonix.app.PlentyEventScheduler;
import com.welbetia.ads.AdsModel;
import com.welbetia.calendar.ContactStore;
import com.welbetia.model.DataStore;
import com.welbetia.model.MainModelImpl;
import com.welbetia.model.cache.MemoryCache;
import com.welbetia.bbid.BbidModelImpl;
import com.welbetia.data.DataModel;
import com.welbetia.ui.notification.CallNotificationModel;
import com.welbetia.ui.notification.ChatNotificationModel;
import com.welbetia.network.ConfigEntries;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.async.StateValue;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics2.AnalyticsLogger;
import com.welbetia.analytics2.PlentyTracker;
import com.welbetia.setup.SetupManager;
import com.welbetia.store.dataobjects.ServiceList;
import com.welbetia.network.TimeInAppTracker;
import com.welbetia.ui.activities.ServiceAdvanceWebViewActivity;
import com.welbetia.gallery.ui.GalleryFragment;
import com.welbetia.ui.fragments.ChatsFragment;
import com.welbetia.ui.widget.VideoCompressorView;
import com.welbetia.util.ShareFileHelper;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.crypto.CryptoHelper;
import com.welbetia.async.TaskRunner;
import com.welbetia.wallet.WalletAvailability;
import com.welbetia.wallet.WalletLifecycleCallbacks;
import com.google.common.base.Optional;

import java.util.concurrent.Executor;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implementations decide lifetime and sharing; the factories in this package cache nothing
 * themselves, so any sharing comes from how they are wired.
 */
public interface AppComponent {
    Executor getIoExecutor();
    Executor getMainExecutor();
    SharedPreferences getPreferences();
    AppSettings getServiceContext();
    AnalyticsLogger getImageCache();

    StateValue<AccountState.IdentityState> getStateSubject();
    PykConfig getPushClient();
    AdsModel getLogger();
    PlentyTracker getMessageQueue();
    AnalyticsTracker getRequestQueue();
    EventListener getShuntConnection();
    PlentyEventScheduler getAlaskaEnvironment();
    RemoteConfig getConfig();
    /**
     * The user of this device (the main model's local user).
     */
    com.welbetia.model.Contact2 getLocalUser();
    GsonConverterFactory getGsonFactory();
    Alaska getAlaska();
    /**
     * Two getters return a plain String, so the method, not the type, tells the build id from the
     * app version.
     */
    String getBuildId();
    String getAppVersion();
    TimeInAppTracker getDeviceInfo();
    ConfigEntries getAccountStore();
    ObservableValue<Optional<ServiceList>> getStoreCache();
    CryptoHelper getCryptoHelper();
    WalletLifecycleCallbacks getWalletStore();
    WalletAvailability getWalletManager();
    TaskRunner getTaskRunner();
    SetupManager getSetupState();
    DataStore getEventBus();
    ShareFileHelper getAppSettings();
    /**
     * Each inject method takes an instance the platform or caller already built and sets its
     * injected members in place instead of returning a new object; call it before the instance
     * reads those members.
     */
    void injectBbmService(BbmService activity);
    void injectServiceAdvanceWebViewActivity(ServiceAdvanceWebViewActivity activity);
    void injectVideoCompressorView(VideoCompressorView videoCompressorView);
    void injectChatFragment(ChatsFragment chatFragment);
    void injectMediaFragment(GalleryFragment mediaFragment);
    ContactStore getNetworkManager();

    /**
     * What Alaska.onCreate and the service ask of the component: the three models, the user's
     * settings, the setup flow and the trackers and caches the start wires up.
     */
    MainModelImpl getMainModel();
    BbidModelImpl getBbidModel();
    DataModel getDataModel();
    /**
     * AppSettings is also returned by getServiceContext, SetupManager by getSetupState, PykConfig
     * by getPushClient, TimeInAppTracker by getDeviceInfo and EventListener by getShuntConnection.
     */
    AppSettings getSettings();
    SetupManager getSetupManager();
    PykConfig getPykConfig();
    TimeInAppTracker getTimeInAppTracker();
    MemoryCache getMemoryCache();
    EventListener getBbmTracker();
    /**
     * Like the inject methods above, these two fill an existing notification model rather than
     * create one.
     */
    void injectChatModel(ChatNotificationModel chatModel);
    void injectCallModel(CallNotificationModel callModel);
}
