package com.welbetia.data;

import android.content.Context;

import com.welbetia.ads.AdsModel;
import com.welbetia.conversation.config.AdServiceConfig;
import com.welbetia.model.ListStore;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.util.AdSetting;

/**
 * The model of the core's ads channel: the ads model (the screens read Alaska.getDataModel() as an
 * AdsModel and call its ads members on it), with the settings that channel sends. It is made
 * before the service is bound: its link takes the service's broker when the service connects.
 */
public class DataModel extends AdsModel {

    /**
     * The lists the ads channel sends that are read as records: its settings (list "global").
     */
    private static final class SettingsStore extends ListStore {
        final StoreList<AdSetting> settings = addList(new StoreList<AdSetting>("global", new RecordFactory<AdSetting>() {
            @Override
            public AdSetting create(String key) {
                return new AdSetting(key);
            }
        }));

        SettingsStore(AdApiClient client) {
            super(client);
        }

        AdSetting getSetting(String name) {
            return settings.get(name);
        }
    }

    private final SettingsStore store;

    /**
     * The channel's link: what the model sends goes there, and its listeners hear the channel.
     */
    public final ListStore.Connection connection;

    public DataModel(Context context, AdServiceConfig config) {
        this(new NativeModel(), context, config);
    }

    private DataModel(NativeModel link, Context context, AdServiceConfig config) {
        super(link, context, config);
        store = new SettingsStore(link);
        connection = store.service;
    }

    /**
     * The setting of this name; its state is MAYBE until the core has answered.
     */
    public AdSetting getSetting(String name) {
        return store.getSetting(name);
    }
}
