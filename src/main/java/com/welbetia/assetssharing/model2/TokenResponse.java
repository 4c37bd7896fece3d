/*
 * Gson-mapped response with "assetServerUrl" and "token" keys. Its fields carry SerializedName
 * only, with no Expose.
 */
package com.welbetia.assetssharing.model2;

public final class TokenResponse {
    @com.google.gson.annotations.SerializedName(value = "assetServerUrl")
    public String assetServerUrl;
    @com.google.gson.annotations.SerializedName(value = "token")
    public String token;
}
