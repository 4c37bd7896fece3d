package com.welbetia.util;

import com.google.android.gms.ads.AdView;

/**
 * What a banner ad request gave: the ad item it was made for is named by uniqueId.
 */
public class AdLoadResult {
    public String uniqueId;

    /** The banner view that shows the loaded ad. */
    public AdView adView;

    public AdView getAdView() {
        return adView;
    }
}
