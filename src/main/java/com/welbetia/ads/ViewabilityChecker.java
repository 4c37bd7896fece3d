/*
 * Starts a TaskRunner whose check compares the view's on-screen span with the band between the
 * scroll tracker's top and bottom offsets, and once the ad counts as visible records Rendered then
 * Viewed under the Banner context.
 */
package com.welbetia.ads;

import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.ads.AdRequestBuilder.TrackingEvents.TrackAd;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.scroll.ScrollTracker;

/**
 * Marks SponsoredAds as rendered and viewed when the containing view becomes visible.
 */
public final class ViewabilityChecker {
    private final TaskRunner viewabilityCheck;

    public ViewabilityChecker(final SponsoredAd ad, final View view, final ScrollTracker scrollTracker) {
        viewabilityCheck = new TaskRunner() {

            @Override
            protected final boolean runUntilTrue() throws TaskException {
                final int topOffset = scrollTracker.getTopOffset();
                final int bottomOffset = scrollTracker.getBottomOffset();

                final int[] zeroc = new int[2];
                view.getLocationOnScreen(zeroc);

                final int viewTop = zeroc[1];
                final int viewHeight = view.getHeight();

                // Example: band 100..900, view top 850 height 200 gives overlap 850..900, 50
                // pixels, neither 200 nor 800, so false; a view wholly inside the band matches
                // viewHeight, and one covering the whole band matches listHeight.
                final int viewableTop = Math.max(viewTop, topOffset);
                final int viewableBottom = Math.min(viewTop + viewHeight, bottomOffset);
                final int viewableHeight = viewableBottom - viewableTop;
                final int listHeight = bottomOffset - topOffset;

                if (viewableHeight > 0 && (viewableHeight == viewHeight || viewableHeight == listHeight)) {
                    AppLogger.logDebug("ADS: Ad invite marked as viewed - id:" + ad.adId);
                    Alaska.getDataModel().adTracker.recordAction(ad, TrackAd.AdAction.Rendered,
                            TrackAd.AdContext.Banner);
                    Alaska.getDataModel().adTracker.recordAction(ad, TrackAd.AdAction.Viewed,
                            TrackAd.AdContext.Banner);
                    return true;
                }

                return false;
            }
        };
        viewabilityCheck.start();
    }
}
