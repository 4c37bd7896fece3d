package com.welbetia.util;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named setting of the core (list "global"): {"name":"...","value":...}. state is MAYBE until the
 * core has answered, then YES, or NO when the core has no such setting.
 */
public final class AdSetting extends JsonRecord {
    public String name = "";
    public TriState state = TriState.MAYBE;
    /**
     * The element as the core sent it, the same object as json.
     */
    public JSONObject data = new JSONObject();
    /**
     * The element as the core sent it ({"name":..., "value":...}), under the names the screens read
     * it by.
     */
    public JSONObject settings = new JSONObject();
    public JSONObject value = new JSONObject();

    public AdSetting() {
    }

    public AdSetting(String name) {
        this.name = name;
    }

    @Override
    protected void readFields(JSONObject element) {
        name = element.optString("name", name);
        data = element;
        settings = element;
        value = element;
    }

    /**
     * Keeps state with exists, also when the store changes exists without new content.
     */
    @Override
    public void notifyObservers() {
        state = exists;
        super.notifyObservers();
    }

    @Override
    public void parse(JSONObject element) {
        // a screen that set state back to MAYBE waits for the answer, also for one that changes
        // nothing the store holds
        boolean asked = state != exists;
        super.parse(element);
        state = exists;
        if (asked) {
            notifyObservers();
        }
    }

    /**
     * The value of the setting when it is an object; an empty object until the core has sent one
     * (the main screen reads its fields straight away).
     */
    public JSONObject getValue() {
        JSONObject value = json.optJSONObject("value");
        return value != null ? value : new JSONObject();
    }

    /**
     * The value of the setting when it is an object; an empty object until the core has sent one.
     */
    public JSONObject getJson() {
        JSONObject value = getValue();
        return value != null ? value : new JSONObject();
    }

    @Override
    public String getPrimaryKey() {
        return name;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("name", name);
    }

    /**
     * Whether the core holds the setting: MAYBE until it has answered.
     */
    public TriState exists() {
        return exists;
    }
}
