package com.welbetia.assetssharing.model2;

import java.util.List;

/**
 * Fields are package-private and are read by AssetServerConfig, which rejects a null url or null
 * variants.
 */
public final class AssetVariantsResponse {
    @com.google.gson.a.c_2(a = "url")
    @com.google.gson.a.a_2
    String url;
    @com.google.gson.a.c_2(a = "variants")
    @com.google.gson.a.a_2
    List<Object> variants;
}
