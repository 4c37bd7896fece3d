/*
 * Gson-mapped response for the "url" and "variants" keys. Its package-private fields stay null
 * when a key is absent, and AssetServerConfig rejects that.
 */
package com.welbetia.assetssharing.model2;

import java.util.List;

public final class AssetVariantsResponse {
    @com.google.gson.annotations.SerializedName(value = "url")
    @com.google.gson.annotations.Expose
    String url;
    @com.google.gson.annotations.SerializedName(value = "variants")
    @com.google.gson.annotations.Expose
    List<Object> variants;
}
