package com.welbetia.store.http;

import com.google.gson.annotations.SerializedName;
import com.welbetia.store.dataobjects.WebApp;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of apps or subscriptions as the store's web service lists them.
 */
final class AppListResponse {
    @SerializedName(value = "virtualGoods", alternate = {"apps", "appLinks", "subscriptions"})
    List<WebApp> apps = new ArrayList<>();
}
