package com.welbetia.conversation.config;

/**
 * Where the ad server is reached. The address is a setting: the system property "ads.server.url",
 * else this machine.
 */
public class AdServiceConfig {
    public static final String DEFAULT_SERVER_URL = "http://localhost:8089/ads";

    public final String serverUrl;

    public AdServiceConfig() {
        this(System.getProperty("ads.server.url", DEFAULT_SERVER_URL));
    }

    public AdServiceConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
