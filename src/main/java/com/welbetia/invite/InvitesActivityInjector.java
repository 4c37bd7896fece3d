/*
 * Fills six fields of an InvitesActivity, one from each of six providers, and asks each provider
 * again on every injectMembers call. Instances are built only through the static create method,
 * since the constructor is private.
 */
package com.welbetia.invite;

import com.welbetia.ads.AdsModel;
import com.welbetia.calendar.ContactStore;
import com.welbetia.model.DataStore;
import com.zennonix.app.AppSettings;
import com.zennonix.app.PYK.PykConfig;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills the invites screen's stores, ads model, settings, PYK config and contacts loader; each provider is asked on every injection.
 */
public final class InvitesActivityInjector implements MembersInjector<InvitesActivity> {
    /**
     * The providers are kept for the injector's lifetime. Whether a later injection gets the same
     * object or a new one depends on how each provider is bound, not on this class.
     */
    private final Provider<DataStore> dataStoreProvider;
    private final Provider<AdsModel> adsModelProvider;
    private final Provider<ContactStore> contactStoreProvider;
    private final Provider<AppSettings> appSettingsProvider;
    private final Provider<PykConfig> pykConfigProvider;
    private final Provider<ContactsLoader> contactsLoaderProvider;

    private InvitesActivityInjector(Provider<DataStore> dataStoreProvider, Provider<AdsModel> adsModelProvider, Provider<ContactStore> contactStoreProvider, Provider<AppSettings> appSettingsProvider, Provider<PykConfig> pykConfigProvider, Provider<ContactsLoader> contactsLoaderProvider) {
        // Java asserts run only when assertions are enabled, so otherwise a null provider passes
        // here and fails later, at its first get() call.
        assert dataStoreProvider != null;
        this.dataStoreProvider = dataStoreProvider;
        assert adsModelProvider != null;
        this.adsModelProvider = adsModelProvider;
        assert contactStoreProvider != null;
        this.contactStoreProvider = contactStoreProvider;
        assert appSettingsProvider != null;
        this.appSettingsProvider = appSettingsProvider;
        assert pykConfigProvider != null;
        this.pykConfigProvider = pykConfigProvider;
        assert contactsLoaderProvider != null;
        this.contactsLoaderProvider = contactsLoaderProvider;
    }

    @Override
    public final void injectMembers(InvitesActivity instance) {
        // Fails fast with a clear message before any provider is asked.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The field names do not match the provider types: appSettings receives the DataStore,
        // adEventSender the AdsModel, syncScheduler the ContactStore and userSettings the
        // AppSettings, so keep this pairing when changing either side.
        instance.appSettings = dataStoreProvider.get();
        instance.adEventSender = adsModelProvider.get();
        instance.syncScheduler = contactStoreProvider.get();
        instance.userSettings = appSettingsProvider.get();
        instance.pykConfig = pykConfigProvider.get();
        instance.contactsLoader = contactsLoaderProvider.get();
    }

    /**
     * This is the only way to build an injector.
     */
    public static MembersInjector<InvitesActivity> create(Provider<DataStore> dataStoreProvider, Provider<AdsModel> adsModelProvider, Provider<ContactStore> contactStoreProvider, Provider<AppSettings> appSettingsProvider, Provider<PykConfig> pykConfigProvider, Provider<ContactsLoader> contactsLoaderProvider) {
        return new InvitesActivityInjector(dataStoreProvider, adsModelProvider, contactStoreProvider, appSettingsProvider, pykConfigProvider, contactsLoaderProvider);
    }
}
