/*
 * Constants that give the player's controllers the ids of its layouts, views and drawables. Each
 * constant takes the value of the R field with the same name, so code that uses these names reads
 * the same ids that R holds.
 */
package com.jalsafen.resources;

import com.zennonix.app.R;

/**
 * The player's resources under the names its controllers use.
 */
public final class ResourceIds {
    /**
     * The private constructor keeps the holder from being instantiated; its nested classes group
     * the ids by kind.
     */
    private ResourceIds() {
    }

    /**
     * Layout ids, one for each controller layout.
     */
    public static final class LayoutIds {
        public static final int kmk_live_controller = R.layout.kmk_live_controller;
        public static final int kmk_mp4_controller = R.layout.kmk_mp4_controller;
        public static final int kmk_vod_controller = R.layout.kmk_vod_controller;
    }

    /**
     * Ids of the views that the controller layouts contain.
     */
    public static final class ViewIds {
        public static final int actionIcon = R.id.actionIcon;
        public static final int actionMessage = R.id.actionMessage;
        public static final int bitrateSwitcher = R.id.bitrateSwitcher;
        public static final int bufferProgress = R.id.bufferProgress;
        public static final int fullscreenButton = R.id.fullscreenButton;
        public static final int seekbar = R.id.seekbar;
        public static final int time = R.id.time;
    }

    /**
     * Drawables for the play, pause and reload icons.
     */
    public static final class DrawableIds {
        public static final int ic_white_pause = R.drawable.ic_white_pause;
        public static final int ic_white_play_arrow = R.drawable.ic_white_play_arrow;
        public static final int ic_white_reload = R.drawable.ic_white_reload;
    }
}
