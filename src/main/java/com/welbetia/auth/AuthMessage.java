/*
 * Builds the authentication analytics event for a given stage by putting the stage label into a
 * fixed event name. The event's screen is always "Entrance".
 */
package com.welbetia.auth;

import com.welbetia.analytics.BBMEvent;

/**
 * Class of building authentication message
 */
public final class AuthMessage {

    public static BBMEvent buildAuthMessage(final AuthStage stage) {
        // RETRY, for example, gives the Fabric event name "[Authentication] - Retry" with screen
        // "Entrance".
        return new BBMEvent.Builder()
                .fabricEventName("[Authentication] - " + stage.label)
                .screenName("Entrance").build();
    }

    public enum AuthStage {
        ENTRANCE("Entrance"),
        RETRY("Retry");

        String label;

        AuthStage(String label) {
            this.label = label;
        }

    }
}
