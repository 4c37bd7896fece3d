package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

/**
 * Details of one service from the store's web service: the address that opens it.
 */
public class ServiceDetails {
    @SerializedName("id")
    public String id = "";
    @SerializedName("invocationUrl")
    public String invocationUrl = "";

    @Override
    public String toString() {
        return "ServiceDetails{id=" + id + ", invocationUrl=" + invocationUrl + "}";
    }
}
