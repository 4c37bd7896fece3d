// Stand-in for the Glympse SDK's user (obfuscated as com.glympse.android.a.al in the code that uses
// it): someone whose location is seen through a ticket.
package com.glympse.android.a;

public class al {
    public final String id;
    private af active;

    public al(String id) {
        this.id = id;
    }

    /** The user's active ticket, or null. */
    public af f() {
        return active;
    }

    void setActive(af ticket) {
        active = ticket;
    }
}
