package com.welbetia.data;

import com.welbetia.model.ListStore;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.util.AdSetting;

/**
 * The store of the core's ads channel: the settings that channel sends. It is made before the
 * service is bound: its link takes the service's broker when the service connects.
 */
public class DataModel extends ListStore {

    final StoreList<AdSetting> settings = addList(new StoreList<AdSetting>("global", new RecordFactory<AdSetting>() {
        @Override
        public AdSetting create(String key) {
            return new AdSetting(key);
        }
    }));

    public DataModel() {
        this(new NativeModel());
    }

    public DataModel(AdApiClient client) {
        super(client);
    }

    /**
     * The setting of this name; its state is MAYBE until the core has answered.
     */
    public AdSetting getSetting(String name) {
        return settings.get(name);
    }
}
