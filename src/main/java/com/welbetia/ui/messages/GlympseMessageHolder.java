package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.GlympseViewHolder;
import com.welbetia.model.DataStore;

/**
 * The classic bubble of a live location share (Glympse).
 */
public final class GlympseMessageHolder extends ClassicBubbleHolder {
    public GlympseMessageHolder(Activity activity, boolean incoming, DataStore dataStore) {
        super(new GlympseViewHolder(activity, incoming, dataStore));
    }
}
