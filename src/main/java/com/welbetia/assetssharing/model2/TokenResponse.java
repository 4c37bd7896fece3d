package com.welbetia.assetssharing.model2;

/**
 * Both fields are public and mutable, and either may be null.
 */
public final class TokenResponse {
    @com.google.gson.a.c_2(a = "assetServerUrl")
    public String assetServerUrl;
    @com.google.gson.a.c_2(a = "token")
    public String token;
}
