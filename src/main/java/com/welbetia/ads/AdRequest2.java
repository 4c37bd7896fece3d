package com.welbetia.ads;

/**
 * The values of a request for server ads: the placement they are for and whether they are
 * fetched ahead of being shown.
 */
public class AdRequest2 {
    public SponsoredAd.AdPlacement placement;
    public boolean prefetch;

    public void setPlacement(SponsoredAd.AdPlacement placement) {
        this.placement = placement;
    }

    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }
}
