package com.welbetia.settings;

import com.welbetia.coreconfig.RemoteConfig;

/**
 * The switches of the remote configuration, read by name.
 */
public class RemoteSettings {

    private final RemoteConfig remoteConfig;

    public RemoteSettings(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public boolean isEnabled(String key) {
        return remoteConfig.getBoolean(key);
    }
}
