package com.welbetia.store.dataobjects;

import com.welbetia.model.StickerPack;

/**
 * A tab of the sticker picker's tab bar: a downloaded pack, a pack of the shop not downloaded yet
 * (promoted), or the settings tab at the end.
 */
public final class PickerItem {

    /** The kinds of tab; they start at 1 (the tab adapter's view type is the kind minus 1). */
    public static final class Type {
        public static final int PACK = 1;
        public static final int EXCLUSIVE_PACK = 2;
        public static final int PROMOTED_PACK = 3;
        public static final int SETTINGS = 4;

        private Type() {
        }
    }

    /** Whether the pack's stickers move; UNKNOWN until its first sticker was looked at. */
    public static final class AnimationState {
        public static final int UNKNOWN = 0;
        public static final int STILL = 1;
        public static final int ANIMATED = 2;

        private AnimationState() {
        }
    }

    public final int type;
    /** The downloaded pack of a PACK tab. */
    public final StickerPack pack;
    /** The shop's pack of a PROMOTED_PACK tab. */
    public final WebStickerPack webPack;
    public int animationState = AnimationState.UNKNOWN;

    /** The settings tab. */
    public PickerItem() {
        this.type = Type.SETTINGS;
        this.pack = null;
        this.webPack = null;
    }

    public PickerItem(StickerPack pack) {
        this.type = Type.PACK;
        this.pack = pack;
        this.webPack = null;
    }

    public PickerItem(WebStickerPack webPack) {
        this.type = Type.PROMOTED_PACK;
        this.pack = null;
        this.webPack = webPack;
    }
}
