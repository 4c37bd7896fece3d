// Stand-in for the Glympse SDK's event listener (obfuscated as com.glympse.android.a.j in the code
// that uses it): told of the platform's events (listener kind, event bits, the event's object).
package com.glympse.android.a;

public interface j {
    void a(n glympse, int listener, int events, Object obj);
}
