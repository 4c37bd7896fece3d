/*
 * Gson-mapped response that holds one "directUploadUrl" value in a public field.
 */
package com.welbetia.assetssharing.model2;

public final class DirectUploadUrlResponse {
    @com.google.gson.annotations.SerializedName(value = "directUploadUrl")
    @com.google.gson.annotations.Expose
    public String directUploadUrl;
}
