package com.zennonix.app;

/**
 * The error state that the identity library (BBID) reports.
 */
public enum IdsErrorCode {
    NoError(0),
    Unknown(-1);

    public final int code;

    IdsErrorCode(int code) {
        this.code = code;
    }

    /**
     * A code with no name here is Unknown.
     */
    public static IdsErrorCode fromCode(int code) {
        for (IdsErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return Unknown;
    }
}
