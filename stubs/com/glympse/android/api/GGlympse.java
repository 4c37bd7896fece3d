// Stand-in for the Glympse SDK's GGlympse (com.glympse.android.api), the location sharing service
// Maven Central does not serve. Only the members the project calls.
package com.glympse.android.api;

public interface GGlympse extends com.glympse.android.a.n {
    void start();

    void stop();

    boolean isStarted();
}
