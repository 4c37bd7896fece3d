package com.welbetia.assetssharing.model2;

/**
 * All three fields are public and mutable, and any may be null.
 */
public final class UploadLinksResponse {
    @com.google.gson.a.c_2(a = "token")
    public String token;
    @com.google.gson.a.c_2(a = "uploadCompletedUrl")
    public String uploadCompletedUrl;
    @com.google.gson.a.c_2(a = "uploadLocationUrl")
    public String uploadLocationUrl;
}
