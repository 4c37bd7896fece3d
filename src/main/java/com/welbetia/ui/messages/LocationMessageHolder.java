/*
 * Adapts a location view holder to the classic bubble, passing it the app's main model, the
 * caller's image recycler and the incoming flag.
 */
package com.welbetia.ui.messages;

import android.app.Activity;

import com.zennonix.app.Alaska;
import com.welbetia.messages.viewholders.NewLocationHolder;
import com.welbetia.util.image.ImageRecycler;

/**
 * The classic bubble of a shared location.
 */
public final class LocationMessageHolder extends ClassicBubbleHolder {
    public LocationMessageHolder(Activity activity, boolean incoming, ImageRecycler imageRecycler) {
        // The view holder takes the incoming flag last, after the model and recycler, unlike this
        // constructor's order.
        super(new NewLocationHolder(activity, Alaska.getMainModel(), imageRecycler, incoming));
    }
}
