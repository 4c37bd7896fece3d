/*
 * Gson-mapped response with token, uploadCompletedUrl and uploadLocationUrl keys. Each public
 * field stays null when its key is missing.
 */
package com.welbetia.assetssharing.model2;

public final class UploadLinksResponse {
    @com.google.gson.annotations.SerializedName(value = "token")
    public String token;
    @com.google.gson.annotations.SerializedName(value = "uploadCompletedUrl")
    public String uploadCompletedUrl;
    @com.google.gson.annotations.SerializedName(value = "uploadLocationUrl")
    public String uploadLocationUrl;
}
