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
import com.welbetia.network.ConfigEntries;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.async.StateSubject;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.services.analytics.plenty.ImageCache;
import com.welbetia.analytics2.PlentyTracker;
import com.welbetia.setup.SetupManager;
import com.welbetia.store.dataobjects.StoreEntry;
import com.welbetia.network.TimeInAppTracker;
import com.welbetia.tracking.UsageTracker;
import com.welbetia.ui.activities.ServiceAdvanceWebViewActivity;
import com.welbetia.ui.fragments.ChatFragment;
import com.welbetia.ui.fragments.MediaFragment;
import com.welbetia.ui.widget.VideoCompressorView;
import com.welbetia.util.AppSettingsHolder;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.crypto.CryptoHelper;
import com.welbetia.async.TaskRunner;
import com.welbetia.wallet.WalletAvailability;
import com.welbetia.wallet.WalletLifecycleCallbacks;
import com.google.b.a.i;

import java.util.concurrent.Executor;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Method names do not always match return types. For example, getLogger yields AdsModel,
 * getDeviceInfo TimeInAppTracker, getShuntConnection EventListener and getEventBus DataStore. Go
 * by the type.
 */
public interface AppComponent {
    Executor getIoExecutor();
    Executor getMainExecutor();
    SharedPreferences getPreferences();
    AppSettings getServiceContext();
    ImageCache getImageCache();

    StateSubject<AccountState.IdentityState> getStateSubject();
    PykConfig getPushClient();
    AdsModel getLogger();
    PlentyTracker getMessageQueue();
    AnalyticsTracker getRequestQueue();
    EventListener getShuntConnection();
    PlentyEventScheduler getAlaskaEnvironment();
    RemoteConfig getFileStore();
    GsonConverterFactory getGsonFactory();
    Alaska getAlaska();
    String getBuildId();
    String getAppVersion();
    TimeInAppTracker getDeviceInfo();
    ConfigEntries getAccountStore();
    /**
     * Same type that StoreOptionalFactory produces.
     */
    ObservableValue<i<StoreEntry>> getStoreCache();
    CryptoHelper getCryptoHelper();
    WalletLifecycleCallbacks getWalletStore();
    WalletAvailability getWalletManager();
    TaskRunner getTaskRunner();
    SetupManager getSetupState();
    DataStore getEventBus();
    AppSettingsHolder getAppSettings();
    UsageTracker getUsageTracker();
    /**
     * These fill in objects the platform constructs itself (a service, an activity, a view,
     * fragments), which the getters cannot build.
     */
    void injectBbmService(BbmService activity);
    void injectServiceAdvanceWebViewActivity(ServiceAdvanceWebViewActivity activity);
    void injectVideoCompressorView(VideoCompressorView videoCompressorView);
    void injectChatFragment(ChatFragment chatFragment);
    void injectMediaFragment(MediaFragment mediaFragment);
    ContactStore getNetworkManager();
}
