package com.welbetia.assetssharing.model2;

/**
 * Holds one upload URL. The field is public and mutable, and null until assigned.
 */
public final class DirectUploadUrlResponse {
    @com.google.gson.a.c_2(a = "directUploadUrl")
    @com.google.gson.a.a_2
    public String directUploadUrl;
}
