package com.welbetia.ui.messages;

import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welbetia.model.LocationInfo;
import com.welbetia.util.image.ImageRecycler;

/**
 * Shows a location shared in a chat: its map picture and its label.
 */
public final class LocationHelper {
    private LocationHelper() {
    }

    /** Loads the map picture the core made for the location into the view. */
    public static void loadMap(LocationInfo info, ImageView view, ImageRecycler imageLoader, Resources resources) {
        if (!TextUtils.isEmpty(info.imagePath)) {
            imageLoader.loadImage(info.imagePath, view);
        } else {
            view.setImageDrawable(null);
        }
    }

    /** The place's name, else its address, else "". */
    public static String locationLabel(LocationInfo info) {
        if (!TextUtils.isEmpty(info.name)) {
            return info.name;
        }
        return info.address == null ? "" : info.address;
    }
}
