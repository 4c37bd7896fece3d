/*
 * Holds the store, remote config, executor and file writer it is given, and reads remote config
 * strings for a set of keys into a new map. Of these fields, only the remote config is used here.
 */
package com.welbetia.coreconfig;

import com.welbetia.model.DataStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class RemoteConfigReader {

    final DataStore model;
    final RemoteConfig remoteConfig;
    final Executor executor;
    final BbmCoreConfigFileWriter fileWriter;

    public RemoteConfigReader(DataStore model,
                              RemoteConfig remoteConfig,
                              Executor executor,
                              BbmCoreConfigFileWriter fileWriter) {
        this.model = model;
        this.remoteConfig = remoteConfig;
        this.executor = executor;
        this.fileWriter = fileWriter;
    }

    /**
     * Builds one entry per key, each holding remoteConfig.getString(key); an empty set gives an
     * empty map.
     */
    final Map<String, String> readValues(final Set<String> keys) {
        final HashMap<String, String> result = new HashMap<>();
        for (final String key : keys) {
            result.put(key, remoteConfig.getString(key));
        }

        return result;
    }
}
