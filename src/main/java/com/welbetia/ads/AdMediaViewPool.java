package com.welbetia.ads;

import android.content.Context;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.util.StringUtils;
import com.facebook.ads.MediaView;

import java.util.ArrayList;

/**
  * Pool of {@code MediaView}s, each allocated to one ad id.
  *
  * At most 3 MediaViews are created. Once that many exist, a MediaView that is not currently
  * shown on screen is re-used for the requested ad.
  */
public final class AdMediaViewPool {
    private static final int MAX_SIZE = 3;
    public Context context;
    public ArrayList<PooledMediaView> views;

    public AdMediaViewPool(Context context) {
        this.context = context;
        views = new ArrayList<PooledMediaView>();
    }

    /**
     * Returns the view already bound to adId. Otherwise, once MAX_SIZE views exist, rebinds the
     * oldest view that is not on screen. Below that limit it creates a new view. Returns null when
     * all MAX_SIZE views are shown.
     */
    public final MediaView obtainMediaView(String adId) {
        // Step1: Search if there is a MediaView object previous allocated to the given ad. If yes, return it.
        for (PooledMediaView pmv : views) {
            if (pmv.adId != null && pmv.adId.equals(adId)) {
                UiLogger.logDebug("AdMediaViewPool: Found a MediaView  for adId=%s", StringUtils.nullSafe(adId));

                return pmv.mediaView;
            }
        }

        // Step2: Re-use an existing MediaView - See class doc.
        if (views.size() >= MAX_SIZE) {
            // Find a MediaView that is not displayed on screen currently, re-use it if found:
            PooledMediaView found = null;

            // Pick the oldest available view
            for (int i = 0; i < views.size(); i++) {
                PooledMediaView shownView = views.get(i);

                // The list runs from least to most recently allocated, because new and reused
                // entries are appended at the end. The first hidden view found is therefore the
                // oldest.
                if (!shownView.mediaView.isShown()) {
                    UiLogger.logDebug("AdMediaViewPool: Re-use oldest MediaView at index %d (was adId=%s)", i , StringUtils.nullSafe(shownView.adId));

                    // Rebinding drops the old ad's entry, so a later request for that ad gets a
                    // different view.
                    shownView.adId = adId;
                    found = shownView;
                    break;
                }
            }

            if (found == null) {
                // There is no available MediaView currently
                UiLogger.logWarning("AdMediaViewPool: Cannot allocate MediaView");

                // We cannot allocate a new MediaView because all instances are being shown.
                return null;
            }

            // Move the re-used one to the end of the list:
            views.remove(found);
            // Moving the entry to the end keeps index 0 the least recently allocated.
            views.add(found);			

            // Found a replacement
            return found.mediaView;
        }

        // Step3: We haven't reached maximum MediaView, create a new MediaView
        PooledMediaView pmv = new PooledMediaView(context);
        pmv.adId = adId;
        views.add(pmv);

        UiLogger.logDebug("AdMediaViewPool: Create a new  MediaView. MediaView pool size is  %d", views.size());
        return pmv.mediaView;
    }

    public final class PooledMediaView {
        public String adId;
        public MediaView mediaView;

        public PooledMediaView(Context context) {
            mediaView = new MediaView(context);
            mediaView.setId(R.id.ad_mediaview_layout);
        }
    }
}
