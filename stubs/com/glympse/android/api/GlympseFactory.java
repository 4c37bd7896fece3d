// Stand-in for the Glympse SDK's GlympseFactory (com.glympse.android.api), the location sharing
// service Maven Central does not serve: it makes a plain platform (StandInGlympse) that records
// whether it was started and what is viewed; no location is shared.
package com.glympse.android.api;

import android.content.Context;

public final class GlympseFactory {
    private GlympseFactory() {
    }

    public static GGlympse createGlympse(Context context, String server, String apiKey) {
        return new StandInGlympse();
    }
}
