// Stand-in for Crashlytics Answers (Fabric), an analytics service Maven Central does not serve:
// only the members the project calls. Events are written to the log instead of being sent.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String eventName;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override public String toString() {
        return eventName + attributes;
    }
}
