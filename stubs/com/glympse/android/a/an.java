// Stand-in for the Glympse SDK's event pair (obfuscated as com.glympse.android.a.an in the code that
// uses it): the user and ticket an event is about.
package com.glympse.android.a;

public class an {
    public final al user;
    public final af ticket;

    public an(al user, af ticket) {
        this.user = user;
        this.ticket = ticket;
    }
}
