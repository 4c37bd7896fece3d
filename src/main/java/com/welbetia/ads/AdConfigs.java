package com.welbetia.ads;

import com.google.android.gms.ads.AdSize;

/**
 * Ad configuration helpers shared by the ad loaders.
 */
public final class AdConfigs {

    private AdConfigs() {
    }

    /**
     * Banner sizes a provider's settings may name ("size").
     */
    public enum AdSizeType {
        BANNER,
        LARGE_BANNER,
        MEDIUM_RECTANGLE,
        FULL_BANNER,
        LEADERBOARD,
        UNSPECIFIED;

        /** The size of the given name (any case), or UNSPECIFIED for an unknown name. */
        public static AdSizeType fromName(String name) {
            if (name != null) {
                for (AdSizeType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return UNSPECIFIED;
        }

        /** The network's size for the type; UNSPECIFIED gives the medium rectangle. */
        public static AdSize toAdSize(AdSizeType type) {
            switch (type) {
                case BANNER:
                    return AdSize.BANNER;
                case LARGE_BANNER:
                    return AdSize.LARGE_BANNER;
                case FULL_BANNER:
                    return AdSize.FULL_BANNER;
                case LEADERBOARD:
                    return AdSize.LEADERBOARD;
                default:
                    return AdSize.MEDIUM_RECTANGLE;
            }
        }
    }
}
