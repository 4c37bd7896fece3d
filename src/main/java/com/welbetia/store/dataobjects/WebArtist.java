/*
 * Holds an artist's name, biography, picture, website and channel as text, each filled by Gson
 * from the matching JSON key and empty by default.
 */
package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

/**
 * The artist of a sticker pack.
 */
public class WebArtist {
    @SerializedName("name")
    public String name = "";
    @SerializedName("bio")
    public String bio = "";
    @SerializedName("imageUrl")
    public String imageUrl = "";
    @SerializedName("website")
    public String website = "";
    @SerializedName("channel")
    public String channel = "";
}
