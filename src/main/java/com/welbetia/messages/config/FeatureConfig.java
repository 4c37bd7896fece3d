package com.welbetia.messages.config;

import com.welbetia.coreconfig.RemoteConfig;

/**
 * The message features the remote configuration turns on or off (new bubbles, ...).
 */
public class FeatureConfig {

    private final RemoteConfig remoteConfig;

    public FeatureConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public boolean isEnabled(String feature) {
        return remoteConfig.getBoolean(feature);
    }
}
