/*
 * Finds the first of three known keys that holds a JSON array in a shop front response and turns
 * each object entry into a WebStickerPack through Gson, returning an empty list when no key
 * matches.
 */
package com.welbetia.store.dataobjects;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the sticker packs a shop front response lists (under "stickerpacks", "stickerPacks" or
 * "virtualGoods"); entries that are not objects are skipped.
 */
public final class WebStickerPackParser {
    private static final String[] KEYS = {"stickerpacks", "stickerPacks", "virtualGoods"};

    private WebStickerPackParser() {
    }

    public static List<WebStickerPack> parse(JSONObject response) {
        List<WebStickerPack> packs = new ArrayList<>();
        JSONArray array = null;
        // Keys are tried in KEYS order, so when a response carries several, only the first array
        // present is read.
        for (String key : KEYS) {
            array = response.optJSONArray(key);
            if (array != null) {
                break;
            }
        }
        if (array == null) {
            return packs;
        }
        Gson gson = new Gson();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry != null) {
                packs.add(gson.fromJson(entry.toString(), WebStickerPack.class));
            }
        }
        return packs;
    }
}
