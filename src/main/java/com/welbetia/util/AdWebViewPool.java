package com.welbetia.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welbetia.ads.SponsoredAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed's web views for HTML ads: a few views, each loaded with one ad. A row obtains the view
 * that holds its ad (loading the ad into a free view when none does); ads further down the feed
 * are preloaded into free views.
 */
public final class AdWebViewPool implements AdPool {

    public static final String TAG = "AdWebViewPool: ";
    /** How many ads the feed keeps loaded at once. */
    static final int SIZE = 3;

    public final List<AdWebView> webViews = new ArrayList<>();
    private final Context context;

    public AdWebViewPool(Context context) {
        this.context = context;
    }

    /** Makes the pool's views (after a clear, again). */
    public void initialize() {
        while (webViews.size() < SIZE) {
            AdWebView view = new AdWebView(context);
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            webViews.add(view);
        }
    }

    /**
     * The view with the ad loaded, now in use at position; null when the ad has no HTML and no
     * view holds it, or every view is in use by other ads. With preload the view is loaded but
     * stays free.
     */
    public AdWebView obtain(SponsoredAd ad, boolean preload, int position) {
        String html = ad.content.optString("html", ad.extras.optString("html", ""));
        AdWebView found = null;
        for (AdWebView view : webViews) {
            if (view.adId.equals(ad.adId)) {
                found = view;
                break;
            }
        }
        if (found == null) {
            if (html.isEmpty()) {
                return null;
            }
            for (AdWebView view : webViews) {
                if (!view.inUse) {
                    found = view;
                    found.load(ad, html);
                    break;
                }
            }
        }
        if (found == null) {
            return null;
        }
        if (!preload) {
            // A view shows in one row at a time: it leaves the row that showed it before.
            if (found.getParent() instanceof ViewGroup) {
                ((ViewGroup) found.getParent()).removeView(found);
            }
            found.inUse = true;
            found.position = position;
        }
        return found;
    }

    /** Loads the ad into a free view ahead of its row. */
    public void preload(SponsoredAd ad, boolean force, int position) {
        for (AdWebView view : webViews) {
            if (view.adId.equals(ad.adId) && !force) {
                return;
            }
        }
        obtain(ad, true, position);
    }
}
