package com.welbetia.store.dataobjects;

/**
 * A service shown on the discover page (a store item): the service, its stored icon and the address it
 * opens.
 */
public class ServiceItem extends StoreItem {
    /**
     * Path of the stored icon file, null for built-in services without one.
     */
    public final String iconPath;
    public final String url;

    public ServiceItem(WebApp webApp, String iconPath, String url) {
        this.webApp = webApp;
        this.iconPath = iconPath;
        this.url = url;
    }
}
