package com.jalsafen.json;

import com.google.gson.Gson;

/**
 * One Gson shared by the player and the Plenty uploader, so requests and stored event properties
 * are written the same way.
 */
public final class GsonHolder {
    public static final Gson gson = new Gson();

    private GsonHolder() {
    }
}
