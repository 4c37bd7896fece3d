/*
 * Fires when a banner's viewability delay ends and records the owner's ad event once. It then
 * disarms the owner's timer and stops its visibility checker, so the event is not recorded again
 * for that owner.
 */
package com.welbetia.bali.ui.scroll;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.ads.AdRequestBuilder;

import java.util.TimerTask;

final class BannerViewedTimerTask extends TimerTask {
    final BannerViewabilityTimer owner;

    BannerViewedTimerTask(BannerViewabilityTimer viewabilityTimer) {
        owner = viewabilityTimer;
    }

    @Override
    public final void run() {
        // Timer callbacks run on the Timer's own thread. Posting moves the recording and the
        // owner's state reset onto the thread whose Looper the owner's Handler uses.
        owner.handler.post(new Runnable() {
            @Override public final void run() {
                AppLogger.logDebug("ADS: Ad marked as " + owner.adEvent.toString() + " - id:" + owner.ad.id);
                Alaska.getDataModel().adTracker.recordNonVideoAction(
                    owner.ad, owner.adEvent, AdRequestBuilder.TrackingEvents.TrackAd.AdContext.Banner,
                    owner.adPosition
                );
                if (owner.scheduled) {
                    owner.timer.cancel();
                    owner.timer.purge();
                    owner.scheduled = false;
                }
                // Stopping the checker ends visibility polling, so the view will not re-arm a
                // timer and record the event again.
                owner.checker.stop();
            }
        });
    }
}
