package com.welbetia.util;

/**
 * What a banner ad request gave: the ad item it was made for is named by uniqueId.
 */
public class AdLoadResult {
    public String uniqueId;
}
