/*
 * Actions of the featured stickers screen, each a nested subclass that is either a bare signal or
 * carries the row or list it concerns. None of them overrides equals, so actions compare by
 * identity and are told apart by their class.
 */
package com.welbetia.stickers.featured;

import kotlin.jvm.internal.Intrinsics;
import com.welbetia.ui.state.Action;

import java.util.List;

// Actions of the featured stickers screen
public abstract class FeaturedStickerAction implements Action {

    public static final class StickerSelected extends FeaturedStickerAction {

        final FeaturedSticker featuredSticker;

        public StickerSelected(FeaturedSticker featuredSticker) {
            // The byte argument only selects the public base constructor, and its value is
            // ignored.
            super((byte) 0);
            Intrinsics.checkParameterIsNotNull(featuredSticker, "featuredSticker");
            this.featuredSticker = featuredSticker;
        }
    }

    public static final class Refresh extends FeaturedStickerAction {
        public Refresh() {
            super((byte) 0);
        }
    }

    public static final class BannerSelected extends FeaturedStickerAction {

        /**
         * Has the same field type as StickerSelected, so only the class tells these two actions
         * apart.
         */
        final FeaturedSticker featuredSticker;

        public BannerSelected(FeaturedSticker featuredSticker) {
            super((byte) 0);
            Intrinsics.checkParameterIsNotNull(featuredSticker, "featuredSticker");
            this.featuredSticker = featuredSticker;
        }
    }

    public static final class FeaturedLoaded extends FeaturedStickerAction {

        final List<FeaturedSticker> featuredStickers;

        /**
         * The list is stored by reference, not copied.
         */
        public FeaturedLoaded(List<FeaturedSticker> listOfFeaturedSticker) {
            super((byte) 0);
            Intrinsics.checkParameterIsNotNull(listOfFeaturedSticker, "listOfFeaturedSticker");
            this.featuredStickers = listOfFeaturedSticker;
        }
    }

    public static final class LoadStarted extends FeaturedStickerAction {
        public LoadStarted() {
            super((byte) 0);
        }
    }

    public static final class Empty extends FeaturedStickerAction {
        public Empty() {
            super((byte) 0);
        }
    }

    public static final class LoadFailed extends FeaturedStickerAction {
        public LoadFailed() {
            super((byte) 0);
        }
    }

    public static final class Retry extends FeaturedStickerAction {
        public Retry() {
            super((byte) 0);
        }
    }

    public static final class Dismissed extends FeaturedStickerAction {
        public Dismissed() {
            super((byte) 0);
        }
    }

    private FeaturedStickerAction() {
    }

    // Constructor used by the subclasses
    public FeaturedStickerAction(byte marker) {
        // The marker value is discarded.
        this();
    }
}
