// Stand-in for the Glympse SDK's GlympseFactory (com.glympse.android.api), the location sharing
// service Maven Central does not serve: it makes a plain platform object that only records whether
// it was started; no location is shared.
package com.glympse.android.api;

import android.content.Context;

public final class GlympseFactory {
    private GlympseFactory() {
    }

    public static GGlympse createGlympse(Context context, String server, String apiKey) {
        return new GGlympse() {
            private boolean started;

            @Override
            public void start() {
                started = true;
            }

            @Override
            public void stop() {
                started = false;
            }

            @Override
            public boolean isStarted() {
                return started;
            }
        };
    }
}
