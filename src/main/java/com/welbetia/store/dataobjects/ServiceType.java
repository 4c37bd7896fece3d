package com.welbetia.store.dataobjects;

/**
 * Kind of a service listed on the discover page, by its "type" value.
 */
public enum ServiceType {
    /** The sticker store. */
    STK,
    /** A collection of store items. */
    COL,
    /** An app link. */
    APP,
    /** A subscription. */
    SUB,
    /** A web page. */
    WEB,
    /** A web page that signs the user in. */
    ADVANCED_WEB,
    UNSPECIFIED;

    /**
     * The type of the value, UNSPECIFIED when it names none.
     */
    public static ServiceType fromString(String value) {
        if (value != null) {
            for (ServiceType type : values()) {
                if (type != UNSPECIFIED && type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return UNSPECIFIED;
    }
}
