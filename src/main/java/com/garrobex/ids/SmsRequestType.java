package com.garrobex.ids;

public class SmsRequestType {

    /**
     * Checks whether the given value is one of the RequestType values.
     * @param requestType
     * @return - returns true for a non-null RequestType value, false otherwise
     */
    public static boolean isValidEnum(RequestType requestType) {
        // Any non-null enum value matches one of values(), so the result is simply requestType !=
        // null.
        boolean retval = false;
        if (requestType != null) {
            RequestType valuesArray[] = RequestType.values();
            for (RequestType type : valuesArray) {
                if (requestType == type) {
                    retval = true;
                    break;
                }
            }
        }
        return retval;

    }

    /**
     * Use this function to convert a request type name to its RequestType enum
     * value
     *
     * @param requestType
     * @return the matching RequestType, or null if there is none
     */
    public static RequestType convertToEnum(String requestType) {
        RequestType bbidRequestType = null;
        try {
            // Matching is case-insensitive through upper-casing. Null input or an unknown name
            // throws here and returns null.
            bbidRequestType = RequestType.valueOf(requestType.toUpperCase());
        } catch (Exception e) {
            Ln.d("IDS SMS Flow, parsing requestType=" + requestType + ", got exception: " + e.getMessage());
        }
        return bbidRequestType;
    }

    public enum RequestType {
        IDS_BBID_SMS_START, IDS_BBID_SMS_VERIFY
    }

}
