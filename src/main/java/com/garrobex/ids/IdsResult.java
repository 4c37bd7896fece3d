/*
 * Groups the integer result codes that callers pass as a status, for example to failure callbacks,
 * and holds nothing but constants.
 */
package com.garrobex.ids;

public class IdsResult {
    /**
     * Only -2, -1 and 0 are non-positive (cancel, failure, success); every other code is 49999 or
     * higher, and no two constants share a value.
     */
    public static final int IDS_CANCEL = -2;
    /**
     * VerifyEmailRunnable reports this code when doVerifyEmail throws.
     */
    public static final int IDS_DEFAULT_ERROR = 49999;

    /**
     * Codes are not declared in numeric order: 50501 to 50505 appear further down, so check the
     * whole class before reusing a number.
     */
    public static final int IDS_USER_AUTHENTICATED = 50500;
    public static final int IDS_SMS_SERVER_UNREACHABLE = 50506;
    public static final int IDS_SMS_SERVER_UNREACHABLE_VER = 50507;
    public static final int IDS_SMS_INVALID_VER_CODE = 50508;
    public static final int IDS_SMS_INVALID_PH_NO = 50509;
    public static final int IDS_SMS_TOO_MANY_VER_ATTEMPTS = 50510;
    public static final int IDS_SMS_EXPIRED_VER_CODE = 50511;
    public static final int IDS_SMS_TOO_MANY_VER_CODE = 50512;
    public static final int IDS_SMS_INVALID_PHONE_NUMBER = 50513;
    public static final int IDS_SMS_INVALID_PHONE_FORMAT = 50514;
    public static final int IDS_SMS_ACCOUNT_PASSWORD_LOCKED = 50515;
    public static final int IDS_USER_CANCELLED_AUTHORIZATION = 50152;

    public static final int IDS_USER_NO_LONGER_VALID = 50156;
    public static final int IDS_MAX_SMS_VERIFICATION = 50501;
    public static final int IDS_NAG_ERR = 50502;
    public static final int IDS_BBID_SERVER_SESSION_TIMEOUT = 50503;
    public static final int IDS_PHONE_ALREADY_USED = 50504;
    public static final int IDS_PASSWORD_INCORRECT = 50505;
    public static final int IDS_BUSY = 50150;
    public static final int IDS_ALREADY_EXISTS = 50159;
    public static final int IDS_CHALLENGE_IN_PROGRESS = 50160;
    public static final int IDS_IS_NOT_INITIALIZED = 50157;

    // generic errors:
    public static final int IDS_SUCCESS = 0;
    public static final int IDS_ACCOUNT_LOCALLY_LOCKED_OUT = 50003;
    public static final int IDS_DOES_NOT_EXIST = 50007;
    public static final int IDS_NULL_OR_UNKNOWN_PARAMETERS = 50015;
    public static final int IDS_INVALID_REQUEST = 50006;
    public static final int IDS_NOT_ENOUGH_RESOURCES = 50010;
    public static final int IDS_CANNOT_GET_TOKEN_WHILE_OFFLINE = 50011;
    /**
     * GetTokenRequestHelper.failure sets this code for two specific server error codes, overriding
     * the status it was given.
     */
    public static final int IDS_UNKNOWN_APPLIES_TO = 50009;
    public static final int IDS_USER_IS_NOT_AUTHENTICATED = 50154;
    public static final int IDS_ERROR_WHILE_CONTACTING_SERVICE = 50012;
    public static final int IDS_VALUE_TOO_LARGE = 50107;
    public static final int IDS_NOT_ALLOWED = 50017;

    public static final int IDS_TOO_MANY_NAMES_PASSED = 50005;
    public static final int IDS_USER_COULD_NOT_BE_AUTHENTICATED = 50004;
    public static final int IDS_UNKNOWN_TOKEN_TYPE = 50008;

    public static final int IDS_NAME_TOO_LONG = 50002;
    public static final int IDS_FAILURE = -1;

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private IdsResult() {}
}
