// Stand-in for the Glympse SDK's platform (obfuscated as com.glympse.android.a.n in the code that uses
// it), the location sharing service Maven Central does not serve. Only the members called.
package com.glympse.android.a;

import com.glympse.android.b.b_2;

public interface n {

    /** The tickets of the user's own shares. */
    interface Tickets {
        /** The own ticket with this invite code, or null. */
        af b(String inviteCode);
    }

    /** The users the platform knows: the user and the people seen through invites. */
    interface Users {
        /** The user of this device. */
        al a();

        /** The user seen through this invite code, or null. */
        al b(String inviteCode);

        /** Follows the user's location. */
        void a(al user);
    }

    /** The Glympse invite codes in a text (a message), in order. */
    b_2<String> b(String text);

    /** Starts viewing the share behind the invite code. */
    void a(String inviteCode);

    Tickets w();

    Users v();

    /** The ticket an event is about. */
    af a(an pair);

    void a(j listener);

    void b(j listener);

    /** The platform's clock, in milliseconds. */
    long J();
}
