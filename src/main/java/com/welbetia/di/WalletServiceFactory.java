/*
 * Builds the wallet's lifecycle callbacks. Each get() assembles a WalletConfig from string
 * resources, the default locale, device and build data, the current identity pin and a token
 * source, then hands it to WalletFactory.createWallet. Every value is read at call time, so two
 * calls can produce different configs.
 */
package com.welbetia.di;

import android.os.Build;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.ads.AdsModel;
import com.welbetia.assetssharing.IdsTokenProvider;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.util.UiUtils;
import com.welbetia.wallet.WalletConfig;
import com.welbetia.wallet.WalletFactory;
import com.welbetia.wallet.WalletLifecycleCallbacks;

import java.util.Locale;

public final class WalletServiceFactory implements dagger.internal.Factory<WalletLifecycleCallbacks> {
    private final AppModule module;

    private WalletServiceFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public final WalletLifecycleCallbacks get() {
        // Builds a new WalletConfig on every get() call, always with enabled set to false.
        Alaska alaska = module.alaska;
        WalletConfig.WalletConfigBuilder builder = new WalletConfig.WalletConfigBuilder();
        // Resources come from the Alaska instance the module holds; the same instance is passed to
        // createWallet below.
        builder.authUrl = module.alaska.getResources().getString(R.string.token_service_url);
        builder.enabled = false;
        builder.serviceId = module.alaska.getResources().getString(R.string.wallet_servie_id);
        // Locale.getDefault() is read per call, so a locale change affects only wallets built
        // afterwards.
        builder.locale = UiUtils.localeToString(Locale.getDefault());
        builder.walletHomeUrl = new AppModule.WalletHomeUrlSource(module);
        String device = Build.MODEL;
        String os = String.valueOf(Build.VERSION.SDK_INT);
        // Reads the pin from the current identity state at the moment get() runs.
        String _pin = ((AccountState.IdentityState) Alaska.getIdentityStateValue().get()).pin;
        String appVersion = module.alaska.getVersionName();
        Alaska.getDataModel();
        String bua = AdsModel.fetchUserAgent(module.alaska);
        // The first two pairs are separated by a space and the rest by a comma and space, e.g.
        // "device=ModelX os=33, pin=p1, app_version=2.0, platform=Android, bua=ua".
        builder.clientInfo =
                "device=" + device + " os=" + os + ", pin=" + _pin + ", app_version=" + appVersion + ", platform=Android, bua=" + bua;

        // map only wraps the Single: BbidTokenMapper runs when something subscribes, not during
        // get().
        io.reactivex.Single<kotlin.Pair<String, String>> map = IdsTokenProvider.fetchToken("BBIDAuthN_1", "urn:bbid:v1:xplatform-bbmapi").map(new AppModule.BbidTokenMapper(module));
        builder.bbidToken = map;
        WalletConfig walletConfig = new WalletConfig(builder);
        return (WalletLifecycleCallbacks) dagger.internal.Preconditions.checkNotNull(WalletFactory.createWallet(alaska, walletConfig), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<WalletLifecycleCallbacks> create(AppModule module) {
        return new WalletServiceFactory(module);
    }
}
