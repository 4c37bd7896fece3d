/*
 * Shows a shared-location chat message as a wide bubble with a map image and a text label.
 * createContentView must run before bindContent: it inflates the layout and lets ButterKnife fill
 * messagePicture and attach the tap handlers. bindContent keeps the message and draws the map and
 * label once the store says the location exists. A tap opens a geo URI in an external map app, and
 * a long press opens the activity's context menu for the root view.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.DataStore;
import com.welbetia.model.LocationInfo;
import com.welbetia.model.Message2;
import com.welbetia.ui.messages.LocationHelper;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageRecycler;

import java.util.Collections;
import java.util.List;

public class NewLocationHolder extends ChatBubbleViewHolder<View> {
    @BindView(R.id.location_image)
    ImageView messagePicture;

    private final DataStore store;
    private final ImageRecycler imageLoader;
    private View rootView;
    /**
     * Set by bindContent and read by onMapClicked, which looks the location up again when the map
     * is tapped.
     */
    private Message2 message;

    public NewLocationHolder(Activity context, DataStore store, ImageRecycler imageLoader, boolean isMirror) {
        super(context, isMirror);
        this.imageLoader = imageLoader;
        this.store = store;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_location_message, parent, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void bindContent(MessageItem item) throws TaskException {
        message = item.message;
        LocationInfo locationInfo = this.store.findLocation(message.locationId);

        // Only a location the store marks YES is drawn; for any other state nothing here touches
        // the image or the label.
        if (locationInfo.exists == TriState.YES) {
            LocationHelper.loadMap(locationInfo, messagePicture, imageLoader, getActivity().getResources());
            bubble.setText(LocationHelper.locationLabel(store.findLocation(message.locationId)));
        }
    }

    @OnClick(R.id.location_image)
    void onMapClicked() {
        AppLogger.logGestureEvent("ImageMapView Clicked", NewLocationHolder.class);

        LocationInfo info = store.findLocation(message.locationId);
        String locationLabel = LocationHelper.locationLabel(info);
        // Centre is zero and the query holds the parsed coordinates plus an optional label in
        // parentheses, e.g. latitude "43.50", longitude "-80.25", label "Home" give
        // geo:0,0?q=43.5,-80.25(Home); an empty label drops the parentheses.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Double.parseDouble(info.latitude) + "," + Double.parseDouble(info.longitude) + (locationLabel.isEmpty() ? "" : "(" + locationLabel + ")"));
        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        try {
            getActivity().startActivity(mapsIntent);
        } catch (ActivityNotFoundException ex) {
            AppLogger.logError(ex, "There is no suitable activity to handle intent: " + gmmIntentUri, new Object[0]);
        }
    }

    @OnLongClick(R.id.location_image)
    boolean onMapLongClicked() {
        getActivity().openContextMenu(rootView);
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    @Override
    public void recycle() {

    }

    @Override
    public boolean isWideBubble() {
        // Every location bubble reports itself as wide, whatever its content.
        return true;
    }

    @Override
    public List<View> getViews() {
        // Only the inflated root is exposed, and it is null until createContentView has run.
        return Collections.singletonList(rootView);
    }
}
