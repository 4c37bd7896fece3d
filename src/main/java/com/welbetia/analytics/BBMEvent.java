/*
 * Holds one analytics event in up to three optional parts: a FabricEvent, a GAEvent and a Plenty
 * event, each null when not set. Events are made only through Builder. Its setters fill part
 * objects that are created on first use, and build derives the Fabric and Plenty parts from the
 * builder's plain fields before passing all three to the private constructor. AnalyticsTracker
 * then dispatches the non-null parts.
 */
package com.welbetia.analytics;

import android.util.SparseArray;

import com.jalsafen.plentycore.PlentyEvent;

import java.util.HashMap;
import java.util.Map;

public final class BBMEvent {
    public FabricEvent fabricEvent;
    public GAEvent gaEvent;
    public PlentyEvent plentyEvent;

    /**
     * Fabric part: a non-null eventName becomes a custom event with eventProperties, while signIn
     * and signUp ask for login and sign-up logs. Both flags default to false.
     */
    public static final class FabricEvent {
        public String eventName;
        public Map<String, String> eventProperties;
        public boolean signIn = false;
        public boolean signUp = false;

        FabricEvent() {
        }

        @Override
        public final String toString() {
            return "FabricEvent{signIn=" + this.signIn + ", signUp=" + this.signUp + ", eventName='" + this.eventName + "', eventProperties=" + this.eventProperties + '}';
        }
    }

    /**
     * GA part: screen name, category, action, label and int-keyed custom dimensions. Its
     * package-private constructor leaves creation to Builder.
     */
    public static final class GAEvent {
        public String action;
        public SparseArray<String> customDimension;
        public String label;
        public String screenName;
        public String category;

        GAEvent() {
        }

        @Override
        public final String toString() {
            StringBuilder stringBuilder = new StringBuilder("GAEvent{screenName='");
            stringBuilder.append(this.screenName).append('\'');
            stringBuilder.append(", customDimension=").append(this.customDimension);
            stringBuilder.append(", category='").append(this.category).append('\'');
            stringBuilder.append(", action='").append(this.action).append('\'');
            stringBuilder.append(", label='").append(this.label).append('\'');
            stringBuilder.append('}');
            return stringBuilder.toString();
        }
    }

    private BBMEvent(GAEvent gaEvent, FabricEvent fabricEvent, PlentyEvent plentyEvent) {
        this.gaEvent = gaEvent;
        this.fabricEvent = fabricEvent;
        this.plentyEvent = plentyEvent;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("BBMEvent{gaEvent=");
        stringBuilder.append(this.gaEvent);
        stringBuilder.append(", fabricEvent=").append(this.fabricEvent);
        stringBuilder.append(", plentyEvent=");
        // A missing Plenty part prints as nil, while missing GA or Fabric parts print as null.
        if (this.plentyEvent == null) {
            stringBuilder.append("nil");
        } else {
            stringBuilder.append(String.format("(EventName => %s, Properties => %s)", new Object[]{this.plentyEvent.name, this.plentyEvent.properties}));
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    /**
     * A mutable builder. The part objects it creates are passed to the built event by reference,
     * so setters called after build also change that event.
     */
    public static final class Builder {
        private FabricEvent fabricEventBuilder;
        private GAEvent gaEventBuilder;
        private PlentyEvent plentyEventBuilder;
        public String eventName;
        public Map<String, Object> properties;
        public boolean sendToPlenty = false;
        /** The event's name, the same as eventName (used when eventName is not set). */
        public String name;
        /** An urgent event is sent to Plenty at once (sendToPlenty). */
        public boolean urgent = false;
        /** Text attributes: they make the event a named custom Fabric event with them. */
        public Map<String, String> attributes;
        /** Set on events about client (network) ads; the Plenty event carries it as clientAdEvent. */
        public boolean clientAdEvent = false;

        /**
         * Creates the FabricEvent on the first call and returns the same object afterwards, so
         * chained setters build up on one instance.
         */
        public final FabricEvent fabricEvent() {
            if (this.fabricEventBuilder == null) {
                this.fabricEventBuilder = new FabricEvent();
            }
            return this.fabricEventBuilder;
        }

        private GAEvent gaEvent() {
            if (this.gaEventBuilder == null) {
                this.gaEventBuilder = new GAEvent();
            }
            return this.gaEventBuilder;
        }

        public final Builder gaCategoryAction(String category, String action, String label) {
            gaEvent().category = category;
            gaEvent().action = action;
            gaEvent().label = label;
            return this;
        }

        public final Builder screenName(String screenName) {
            gaEvent().screenName = screenName;
            return this;
        }

        /** The label of the event's analytics (GA) event. */
        public final Builder setLabel(String label) {
            gaEvent().label = label;
            return this;
        }

        public final Builder fabricEventName(String eventName) {
            fabricEvent().eventName = eventName;
            return this;
        }

        public final BBMEvent build() {
            // build writes its derived values back into the builder, so eventName, sendToPlenty
            // and properties keep them for any later build.
            if (this.eventName == null) {
                this.eventName = this.name;
            }
            if (this.urgent) {
                this.sendToPlenty = true;
            }
            // Both values are needed. Attributes without a name, or a name without attributes,
            // leave the Fabric part as the chained setters made it.
            if (this.attributes != null && this.eventName != null) {
                fabricEvent().eventName = this.eventName;
                fabricEvent().eventProperties = this.attributes;
            }
            if (this.clientAdEvent) {
                // The flag is put into the caller's own properties map, so that map must be
                // mutable. A new HashMap is created only when none was given.
                if (this.properties == null) {
                    this.properties = new HashMap<>();
                }
                this.properties.put("clientAdEvent", Boolean.TRUE);
            }
            GAEvent gaEvent = this.gaEventBuilder;
            FabricEvent fabricEvent = this.fabricEventBuilder;
            // A Plenty event is only produced when an event name was set
            if (this.eventName != null) {
                Map<String, Object> hashMap;
                String name = this.eventName;
                Map<String, Object> map = this.properties;
                // Example: eventName "X", urgent true, clientAdEvent true and no properties give a
                // Plenty event named "X" with the map {clientAdEvent=true} and sendToPlenty true.
                if (map != null) {
                    hashMap = map;
                } else {
                    hashMap = new HashMap<>();
                }
                this.properties = hashMap;
                this.plentyEventBuilder = new PlentyEvent(name, hashMap, this.sendToPlenty);
            }
            return new BBMEvent(gaEvent, fabricEvent, this.plentyEventBuilder);
        }
    }
}
