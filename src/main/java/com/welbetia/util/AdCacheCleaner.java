package com.welbetia.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The AdMob banner views kept for re-use, by publisher id and then by banner size name.
 * {@link #clean()} frees them all.
 */
public class AdCacheCleaner {
    public final Context context;
    public final HashMap<String, HashMap<String, ArrayList<AdMobBannerEntry>>> adViews =
            new HashMap<String, HashMap<String, ArrayList<AdMobBannerEntry>>>();

    public AdCacheCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        for (HashMap<String, ArrayList<AdMobBannerEntry>> sizes : adViews.values()) {
            for (ArrayList<AdMobBannerEntry> entries : sizes.values()) {
                for (AdMobBannerEntry entry : entries) {
                    entry.setAdListener(null);
                    entry.adView.destroy();
                }
            }
        }
        adViews.clear();
    }
}
