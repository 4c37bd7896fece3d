/*
 * Holds a contact category read from JSON; its numeric id is the record's key, given as text.
 */
package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category the user sorts contacts into (list "category"), known by its numeric id.
 */
public final class Category extends JsonRecord {
    public long id;
    public String name = "";
    public long key;
    public boolean isDeletable;

    public Category() {
    }

    Category(long id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        // Keeps the id already set, such as by the package constructor, when the element has none.
        id = element.optLong("id", id);
        name = element.optString("name");
        key = id;
        // A category counts as deletable unless the element says false.
        isDeletable = element.optBoolean("deletable", true);
    }

    @Override
    public String getPrimaryKey() {
        return String.valueOf(id);
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", String.valueOf(id));
    }

    @Override
    public String toString() {
        return name;
    }
}
