package com.welbetia.model.api;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a list of the core that the store has no record class of: its JSON, known by the
 * key properties of its list. It is read as an object of the class a query asks for (see as).
 */
public final class ApiObject extends JsonRecord {
    public final String type;
    private final List<String> keyProperties;
    private final ApiObjectSpec spec;
    private String key;
    private final Map<Class<?>, Object> views = new HashMap<Class<?>, Object>();
    private final Map<Class<?>, JSONObject> viewSources = new HashMap<Class<?>, JSONObject>();

    public ApiObject(String type, List<String> keyProperties, ApiObjectSpec spec, String key) {
        this.type = type;
        this.keyProperties = keyProperties;
        this.spec = spec;
        this.key = key;
    }

    @Override
    public void parse(JSONObject element) {
        if (element != null && spec != null) {
            spec.applyDefaults(element);
        }
        super.parse(element);
    }

    @Override
    protected void readFields(JSONObject element) {
        StringBuilder builder = new StringBuilder();
        for (String property : keyProperties) {
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append(element.optString(property));
        }
        key = builder.toString();
    }

    @Override
    public String getPrimaryKey() {
        return key;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        JSONObject element = new JSONObject();
        String[] parts = key.split("\\|", -1);
        for (int i = 0; i < keyProperties.size(); i++) {
            element.put(keyProperties.get(i), i < parts.length ? parts[i] : "");
        }
        return element;
    }

    /**
     * The element as an object of this class: a record class is made with its no-argument
     * constructor and reads the element; any other class is made from the element by its
     * constructor that takes a JSONObject. The same object is returned until the element changes.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T as(Class<T> kind) {
        if (kind.isInstance(this)) {
            return (T) this;
        }
        Object view = views.get(kind);
        if (view != null && viewSources.get(kind) == json) {
            return (T) view;
        }
        try {
            if (JsonRecord.class.isAssignableFrom(kind)) {
                if (view == null) {
                    Constructor<T> constructor = kind.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    view = constructor.newInstance();
                }
                if (exists == com.welbetia.util.TriState.YES) {
                    ((JsonRecord) view).parse(json);
                }
                ((JsonRecord) view).exists = exists;
            } else {
                Constructor<T> constructor = kind.getDeclaredConstructor(JSONObject.class);
                constructor.setAccessible(true);
                view = constructor.newInstance(json);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(kind.getName() + " cannot be read from a list element", e);
        }
        views.put(kind, view);
        viewSources.put(kind, json);
        return (T) view;
    }

    @Override
    public void notifyObservers() {
        for (Object view : views.values()) {
            if (view instanceof JsonRecord) {
                if (exists == com.welbetia.util.TriState.YES) {
                    ((JsonRecord) view).parse(json);
                }
                ((JsonRecord) view).exists = exists;
            }
        }
        for (Class<?> kind : views.keySet()) {
            if (JsonRecord.class.isAssignableFrom(kind)) {
                viewSources.put(kind, json);
            }
        }
        super.notifyObservers();
    }
}
