package com.welbetia.assetssharing.model2;

/**
 * Holds one URL. The field is public and mutable, and null until assigned.
 */
public final class DirectUrlResponse {
    @com.google.gson.a.c_2(a = "directUrl")
    @com.google.gson.a.a_2
    public String directUrl;
}
