package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.GlympseRequestViewHolder;
import com.welbetia.model.DataStore;

/**
 * The classic bubble of a request to share a live location (Glympse).
 */
public final class GlympseRequestHolder extends ClassicBubbleHolder {
    public GlympseRequestHolder(Activity activity, boolean incoming, DataStore dataStore) {
        super(new GlympseRequestViewHolder(activity, incoming, dataStore));
    }
}
