package com.welbetia.di;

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
     * The BBM tracker: logs each message type the core sends on the main channel.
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
     * The ads model on the ads channel's link.
     */
    public final AdsModel provideAdsModel(DataModel dataModel) {
        return new AdsModel(dataModel.connection.model, alaska, new AdServiceConfig());
    }

    public final WalletLifecycleCallbacks provideWalletLifecycleCallbacks() {
        return WalletServiceFactory.create(new AppModule(alaska)).get();
    }
}
