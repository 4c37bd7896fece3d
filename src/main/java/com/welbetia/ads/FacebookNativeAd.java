package com.welbetia.ads;

/**
 * Facebook ad item.
 */
public final class FacebookNativeAd extends AdItem {

    public boolean promoted = false;

    public int rank = 0;

    /**
     * The ad is stored untyped. getCallToAction uses it only when it is the Facebook native ad
     * class, and otherwise returns "".
     */
    public FacebookNativeAd(Object ad, String dfpAdId, String label, String placementId, int placementType, boolean promoted, int rank) {
        super(AdType.FACEBOOK_NATIVE_AD, ad, dfpAdId, label, placementId, placementType);
        this.promoted = promoted;
        this.rank = rank;
    }

    public final boolean isPromoted() {
        return promoted;
    }

    public final int getRank() {
        return rank;
    }

    /** Whether the ad shows its media view (video): it was loaded with the media view on. */
    public final boolean isVideoEnabled() {
        return promoted;
    }

    /** The free memory (MB) the device needs to show the ad's video. */
    public final int getMinMemoryMb() {
        return rank;
    }
}
