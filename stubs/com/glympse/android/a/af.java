// Stand-in for the Glympse SDK's ticket (obfuscated as com.glympse.android.a.af in the code that uses
// it): a shared location with an invite code and an end time.
package com.glympse.android.a;

public class af {
    public final String code;
    /** When the ticket ends, in milliseconds. */
    public final long expireTime;

    public af(String code, long expireTime) {
        this.code = code;
        this.expireTime = expireTime;
    }

    /** Whether the ticket is still running. */
    public boolean i() {
        return expireTime > System.currentTimeMillis();
    }

    /** The ticket's order among the user's tickets: when it ends, in seconds. */
    public int l() {
        return (int) (expireTime / 1000L);
    }
}
