/*
 * Checks an asset variants response and turns it into a config with a server URL and a non-empty
 * variants list. Gson exposes both fields under their own names. The public constructor runs
 * requireUrl, then requireVariants, then the private constructor's empty check, and each failure
 * throws IllegalStateException.
 */
package com.welbetia.assetssharing.model2;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class AssetServerConfig {
    private AssetServerConfig(String assetServerUrl, List<Object> variants) {
        Intrinsics.checkParameterIsNotNull(assetServerUrl, "assetServerUrl");
        Intrinsics.checkParameterIsNotNull(variants, "variants");
        this.assetServerUrl = assetServerUrl;
        this.variants = variants;
        // Example: a set url with variants [] passes both helpers and then fails here with
        // "Variants cannot be empty".
        boolean hasVariants = !this.variants.isEmpty();
        if (!hasVariants) {
            throw new IllegalStateException("Variants cannot be empty");
        }
    }

    public AssetServerConfig(AssetVariantsResponse assetVariantsResponse) {
        this(requireUrl(assetVariantsResponse), requireVariants(assetVariantsResponse));
    }

    private static final String requireUrl(AssetVariantsResponse assetVariantsResponse) {
        // A null response fails this check before its url is read.
        Intrinsics.checkParameterIsNotNull(assetVariantsResponse, "anu");
        String url = assetVariantsResponse.url;
        if (url == null) {
            throw new IllegalStateException("Asset server url cannot be null");
        }
        return url;
    }

    private static final List<Object> requireVariants(AssetVariantsResponse assetVariantsResponse) {
        List<Object> list = assetVariantsResponse.variants;
        if (list == null) {
            throw new IllegalStateException("Variants cannot be null null");
        }
        return list;
    }

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName(value = "assetServerUrl")
    private final String assetServerUrl;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName(value = "variants")
    private final List<Object> variants;
}
