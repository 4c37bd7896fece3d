package com.welbetia.model;

/**
 * Which partner apps a query asks for: all, or those hidden (flag true) or shown (flag false).
 */
public class PartnerAppFilter {
    Boolean hidden;

    public PartnerAppFilter setFlag(Boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    boolean accepts(PartnerApp app) {
        return hidden == null || app.json.optBoolean("hidden") == hidden.booleanValue();
    }
}
