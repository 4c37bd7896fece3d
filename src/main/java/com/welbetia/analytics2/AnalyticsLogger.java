/*
 * Sends a named custom event, with optional string attributes copied onto it, to Crashlytics
 * Answers through the shared Answers instance.
 */
package com.welbetia.analytics2;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs Custom Events to Fabric Crashlytics
 */
public final class AnalyticsLogger {

    public static void logCustomEvent(final String name, Map<String, String> customAttributes) {
        // A null map is swapped for an empty one, so the event is still logged with its name and
        // no attributes.
        if (customAttributes == null) {
            customAttributes = new HashMap<>();
        }
        CustomEvent customEvent = new CustomEvent(name);
        for (Map.Entry<String, String> entry : customAttributes.entrySet()) {
            customEvent.putCustomAttribute(entry.getKey(), entry.getValue());
        }
        Answers.getInstance().logCustom(customEvent);
    }
}
