/*
 * Holds one shared location as read from the core's elements: readFields fills the fields from an
 * element, getPrimaryKey gives the id the store files the record under, and keyElement is what a
 * lookup sends to ask the core for it.
 */
package com.welbetia.model;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location shared in a chat, with the map picture the core made of it (list "location"), known by its id.
 */
public final class LocationInfo extends JsonRecord {
    public String id = "";
    public String latitude = "";
    public String longitude = "";
    public String name = "";
    public String address = "";
    public String imagePath = "";

    public LocationInfo() {
    }

    public LocationInfo(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        // Without an "id" in the element the id keeps its current value, while the other fields
        // become empty strings when missing.
        id = element.optString("id", id);
        latitude = element.optString("latitude");
        longitude = element.optString("longitude");
        name = element.optString("name");
        address = element.optString("address");
        imagePath = element.optString("imagePath");
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        // A lookup sends only the id.
        return new JSONObject().put("id", id);
    }
}
