package com.welbetia.util.glympse;

import android.app.Activity;

import com.glympse.map.lib.Map;

import java.util.List;

/**
 * What the Glympse map's info windows show: the invites of the conversation (whose sender each
 * location is).
 */
public final class GlympseInfoWindowAdapter implements Map.InfoWindowAdapter {
    private final Activity activity;
    private final List<?> invites;
    private final Object conversation;

    public GlympseInfoWindowAdapter(Activity activity, List<?> invites, Object conversation) {
        this.activity = activity;
        this.invites = invites;
        this.conversation = conversation;
    }
}
