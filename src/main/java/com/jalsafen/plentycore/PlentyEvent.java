package com.jalsafen.plentycore;

import java.util.Map;

/**
 * A named event with its properties, as it is stored in the Events table (the properties as JSON).
 * sendToPlenty is the flag BBMEvent.Builder sets; events made without it carry false.
 */
public final class PlentyEvent {
    public final String name;
    public final Map<String, Object> properties;
    public final boolean sendToPlenty;

    public PlentyEvent(String name, Map<String, Object> properties) {
        this(name, properties, false);
    }

    public PlentyEvent(String name, Map<String, Object> properties, boolean sendToPlenty) {
        this.name = name;
        this.properties = properties;
        this.sendToPlenty = sendToPlenty;
    }
}
