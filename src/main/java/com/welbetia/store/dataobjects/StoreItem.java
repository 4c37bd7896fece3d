package com.welbetia.store.dataobjects;

/**
 * A service as the store's launcher knows it: the service and the name to use when it has none.
 */
public class StoreItem {
    public WebApp webApp;
    public String fallbackName = "";
}
