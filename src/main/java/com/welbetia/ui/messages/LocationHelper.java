package com.welbetia.ui.messages;

import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welbetia.model.LocationInfo;
import com.welbetia.util.image.ImageRecycler;
import com.zennonix.app.R;

/**
 * Shows a location shared in a chat: its map picture and its label.
 */
public final class LocationHelper {
    private LocationHelper() {
    }

    /** Loads the map picture the core made for the location into the view; a placeholder while there is none. */
    public static void loadMap(LocationInfo info, ImageView view, ImageRecycler imageLoader, Resources resources) {
        if (!TextUtils.isEmpty(info.imagePath)) {
            imageLoader.loadImage(info.imagePath, view);
        } else {
            view.setImageResource(R.drawable.location_map_placeholder);
        }
    }

    /** The place's name, else its address, else its coordinates ("43.5, -80.25"), else "". */
    public static String locationLabel(LocationInfo info) {
        if (!TextUtils.isEmpty(info.name)) {
            return info.name;
        }
        if (!TextUtils.isEmpty(info.address)) {
            return info.address;
        }
        return TextUtils.isEmpty(info.latitude) ? "" : info.latitude + ", " + info.longitude;
    }
}
