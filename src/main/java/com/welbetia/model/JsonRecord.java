package com.welbetia.model;

import com.welbetia.model.observers.core.BaseObservable;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An element of one of the core's lists, as the data store holds it: its JSON as the core last
 * sent it, the fields read from it, and whether it exists (MAYBE while the store is still asking
 * the core). The store updates a record in place and tells its observers.
 */
public abstract class JsonRecord extends BaseObservable {
    public TriState exists = TriState.MAYBE;
    public JSONObject json = new JSONObject();

    /**
     * Reads the record's fields from an element of its list. The record then exists.
     */
    public void parse(JSONObject element) {
        if (element == null) {
            return;
        }
        json = element;
        exists = TriState.YES;
        readFields(element);
    }

    protected abstract void readFields(JSONObject element);

    /**
     * The element as the core last sent it (an empty object before).
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * The value that identifies the record in its list.
     */
    public abstract String getPrimaryKey();

    /**
     * The fields that name the record in a request to the core, e.g. {"uri":"..."}.
     */
    protected abstract JSONObject keyElement() throws JSONException;
}
