package com.welbetia.model.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How the elements of one of the core's lists are known: the list's type, the properties that make
 * an element's key, and the values a property takes when an element lacks it.
 */
public final class ApiObjectSpec {
    public final String name;
    public final List<String> keyProperties;
    /**
     * Whether the list must be declared for the manager to use it.
     */
    public boolean required;
    /**
     * Whether the elements are kept once read (otherwise they are asked for again after a
     * reconnect only when read again).
     */
    public boolean cached;
    private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();

    public ApiObjectSpec(String name, List<String> keyProperties) {
        this.name = name;
        this.keyProperties = new ArrayList<String>(keyProperties);
    }

    public void setDefaultValue(String property, Object value) {
        defaults.put(property, value);
    }

    /**
     * Puts the default of each property the element lacks.
     */
    public void applyDefaults(JSONObject element) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (!element.has(entry.getKey())) {
                try {
                    element.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    // a non-null name never fails
                }
            }
        }
    }
}
