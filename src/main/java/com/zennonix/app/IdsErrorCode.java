package com.zennonix.app;

import com.garrobex.ids.IdsResult;

/**
 * The identity library's error state as the app sees it, from an IdsResult code.
 */
public enum IdsErrorCode {
    NoError(IdsResult.IDS_SUCCESS),
    UserNotAuthenticated(IdsResult.IDS_USER_IS_NOT_AUTHENTICATED),
    UserNoLongerValid(IdsResult.IDS_USER_NO_LONGER_VALID),
    Unknown(IdsResult.IDS_DEFAULT_ERROR);

    public final int code;

    IdsErrorCode(int code) {
        this.code = code;
    }

    /**
     * The constant for an IdsResult code; any code not listed here gives Unknown.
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
