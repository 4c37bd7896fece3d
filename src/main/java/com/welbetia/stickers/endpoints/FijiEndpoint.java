package com.welbetia.stickers.endpoints;

import android.text.TextUtils;
import android.util.Patterns;

import com.welbetia.coreconfig.RemoteConfig;

import javax.inject.Provider;

/**
 * Root for all Fiji based endpoint providers.
 */
public abstract class FijiEndpoint implements Provider<String> {
    protected RemoteConfig config;

    public FijiEndpoint(RemoteConfig config) {
        this.config = config;
    }

    /**
     * Resolve the endpoint. If the fiji goods endpoint is enabled, a valid https override from remote config
     * is used, else the default. If it is disabled, the store endpoint is used.
     * @param key Remote config key for the override value.
     * @param fijiEndpoint Store endpoint to use when the fiji goods endpoint is disabled.
     * @param defaultUrl URL value to fall back on.
     * @return URL string to use.
     */
    protected final String resolveUrl(String key, String fijiEndpoint, String defaultUrl) {
        String tyrantEndpoint = config.getString(key);

        String targetEndpoint = defaultUrl;
        // Flag off: fijiEndpoint is returned and the override ignored. Flag on: the override wins
        // only if non-empty, a web URL and https; otherwise defaultUrl.
        if (config.getBoolean("enable_fiji_goods_endpoint")) {
            if (!TextUtils.isEmpty(tyrantEndpoint) &&
                    Patterns.WEB_URL.matcher(tyrantEndpoint).matches() &&
                    tyrantEndpoint.startsWith("https://")) {
                targetEndpoint = tyrantEndpoint;

                // Only an accepted override is given a trailing "/"; defaultUrl and fijiEndpoint
                // are returned unchanged.
                if (!targetEndpoint.endsWith("/")) {
                    targetEndpoint += "/";
                }

            }
        } else {
            targetEndpoint = fijiEndpoint;
        }

        return targetEndpoint;
    }
}
