/*
 * Gson-mapped response that holds one "directUrl" value.
 */
package com.welbetia.assetssharing.model2;

public final class DirectUrlResponse {
    @com.google.gson.annotations.SerializedName(value = "directUrl")
    @com.google.gson.annotations.Expose
    public String directUrl;
}
