package com.welbetia.util;

import android.app.Activity;

import com.welbetia.ads.AdConfigs.AdSizeType;
import com.zennonix.app.UiLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Pool of InMobi ads (native and banner), each made for one placement id.
 *
 * A free ad (not loading, not shown) of the same kind and placement is handed out again. Below
 * MAX_SIZE ads of a kind a new one is made; at the limit the oldest one not shown is freed and
 * replaced. Returns null when every ad of the kind is shown.
 */
public final class AdViewPool {

    public enum AdViewType {
        INMOBI_NATIVE,
        INMOBI_BANNER
    }

    private static final int MAX_SIZE = 5;

    private final WeakReference<Activity> activityRef;
    public ArrayList<Entry> views = new ArrayList<Entry>();

    public static final class Entry {
        final AdViewType type;
        final AdHolder ad;

        Entry(AdViewType type, AdHolder ad) {
            this.type = type;
            this.ad = ad;
        }
    }

    public AdViewPool(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /** Whether an ad of the placement has a request outstanding. */
    public boolean isLoading(String placementId) {
        for (Entry entry : views) {
            if (entry.ad.isLoading() && StringUtils.nullSafe(placementId).equals(entry.ad.getPlacementId())) {
                return true;
            }
        }
        return false;
    }

    public AdHolder allocate(String placementId, AdViewType type, AdSizeType adSizeType) {
        int count = 0;
        Entry oldestFree = null;
        for (Entry entry : views) {
            if (entry.type != type) {
                continue;
            }
            count++;
            boolean free = !entry.ad.isLoading() && !entry.ad.isShown();
            if (free && StringUtils.nullSafe(placementId).equals(entry.ad.getPlacementId())) {
                views.remove(entry);
                views.add(entry);
                return entry.ad;
            }
            if (free && oldestFree == null) {
                oldestFree = entry;
            }
        }
        if (count >= MAX_SIZE) {
            if (oldestFree == null) {
                UiLogger.logWarning("AdViewPool: Cannot allocate %s for placementId=%s", type, placementId);
                return null;
            }
            views.remove(oldestFree);
            oldestFree.ad.destroy();
        }
        Activity activity = activityRef.get();
        AdHolder ad = type == AdViewType.INMOBI_BANNER
                ? new InMobiBannerAd(activity, placementId, adSizeType)
                : new InMobiNativeAd(activity, placementId);
        if (ad.getAd() != null) {
            views.add(new Entry(type, ad));
        }
        return ad;
    }

    /** Frees every ad and empties the pool. */
    public void clear() {
        destroy();
        views.clear();
    }

    /** Frees every ad. */
    public void destroy() {
        if (views == null) {
            return;
        }
        for (Entry entry : views) {
            entry.ad.destroy();
        }
    }
}
