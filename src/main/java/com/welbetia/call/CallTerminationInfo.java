/*
 * Describes how a call ended: a numeric termination code becomes a readable description, and the
 * record starts as Cancelled until a positive rating marks it Rated.
 */
package com.welbetia.call;

import java.util.HashMap;
import java.util.Map;

public final class CallTerminationInfo {
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> CODE_MESSAGES = new HashMap<Integer, String>();

    static {
        CODE_MESSAGES.put(1, "1");
        CODE_MESSAGES.put(5000, "Call terminated \u2013 unknown");
        CODE_MESSAGES.put(5001, "Connected call terminated");
        CODE_MESSAGES.put(5002, "Firewall Failure");
        CODE_MESSAGES.put(5003, "Media Setup Failure");
        CODE_MESSAGES.put(5004, "Failure due to no media");
        CODE_MESSAGES.put(5005, "Call terminated before connected");
        CODE_MESSAGES.put(5006, "Call terminated - no answer");
        CODE_MESSAGES.put(5009, "5009");
        CODE_MESSAGES.put(5011, "Camera Failure");
        CODE_MESSAGES.put(5012, "Power Failure");
        CODE_MESSAGES.put(5013, "Call terminated - app closed");
        CODE_MESSAGES.put(5014, "5014");
        CODE_MESSAGES.put(5016, "Call terminated - logging out");
        CODE_MESSAGES.put(5017, "Network Unavailable");
        CODE_MESSAGES.put(5019, "Media in Progress");
        CODE_MESSAGES.put(5021, "Call terminated - no ACK");
    }

    public String callId;
    public String status;
    public boolean rated;
    public int rating;
    public String description;
    private int code;

    public CallTerminationInfo(String callId, int code) {
        this.callId = callId;
        this.code = code;
        // Unknown codes fall back to their decimal text, e.g. 5010 gives 5010; some listed codes
        // map to that same text.
        this.description = CODE_MESSAGES.containsKey(code) ? CODE_MESSAGES.get(code) : Integer.toString(code);
        this.status = "Cancelled";
        this.rating = 0;
        this.rated = false;
    }

    public final void setRating(int rating) {
        // Zero or negative ratings are ignored and leave the record as it was; once rated, this
        // method cannot return it to Cancelled.
        if (rating > 0) {
            this.status = "Rated";
            this.rated = true;
            this.rating = rating;
        }
    }
}
