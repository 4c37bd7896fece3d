package com.welbetia.bali.ui.scroll;

import android.os.Handler;
import android.view.View;

import com.welbetia.ads.AdRequestBuilder;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.async.ValueProvider;

import java.util.Timer;

/**
 * Sends listener event to a component if that component has been in view for the given length of time.
 */
public final class BannerViewabilityTimer {

    final SponsoredAd ad;
    final AdRequestBuilder.TrackingEvents.TrackAd.AdAction adEvent;
    final int delayMs;
    final int adPosition;
    final BackgroundTask checker;
    /**
     * Created on the constructing thread's looper; the timer task posts back through it, so
     * tracking and the state reset run on that thread.
     */
    final Handler handler = new Handler();

    boolean scheduled = false;
    Timer timer;

    /**
     * @param scrollTracker                 The tracker representing the bounds of a currently scrolling area
     * @param view                          Any view that is contained within the scroll bounds. It must, as a requirement, be a descendant
     * @param percentThreshold              The percent of the view that must be visible
     * @param delayMs                       Time in millis that ad must meet the above visibility conditions for
     */
    public BannerViewabilityTimer(final SponsoredAd ad, final View view, final ScrollTracker scrollTracker, final ValueProvider<Boolean> enabled,
                                  final AdRequestBuilder.TrackingEvents.TrackAd.AdAction adEvent, final int percentThreshold, final int delayMs, final int adPosition) {
        this.ad = ad;
        this.adEvent = adEvent;
        this.delayMs = delayMs;
        this.adPosition = adPosition;
        checker = new BackgroundTask((byte) 0) {
            @Override protected final void run() throws TaskException {
                // Note: once it scrolls out of bounds, it will be reset

                boolean inBounds = false;
                if (enabled.get()) {
                    int listTop = scrollTracker.getTopOffset();
                    int listBottom = scrollTracker.getBottomOffset();
                    int[] viewPosition = new int[2];
                    view.getLocationOnScreen(viewPosition);
                    int vTop = viewPosition[1];
                    int vHeight = view.getHeight();
                    // The shown part is the overlap of the view's span with the list bounds; e.g.
                    // a view at 900–1100 in a list at 200–1000 shows 100 px.
                    int vShownTop = Math.max(vTop, listTop);
                    int vShownBottom = Math.min(vTop + vHeight, listBottom);
                    int vHeightWithinBounds = vShownBottom - vShownTop;
                    // In view when not dirty and either at least percentThreshold percent of its
                    // height shows, or it fills the whole list area. Integer division: 50% of 201
                    // px needs 100 px.
                    inBounds = !view.isDirty() && vHeightWithinBounds > 0 && (
                                   (vHeightWithinBounds >= (percentThreshold * vHeight / 100)) || vHeightWithinBounds == listBottom - listTop
                    );
                }
                if (inBounds) {
                    // Only one timer is armed at a time; staying in bounds does not restart the
                    // delay.
                    if (!scheduled) {
                        scheduled = true;
                        timer = new Timer();
                        timer.schedule(new BannerViewedTimerTask(BannerViewabilityTimer.this), BannerViewabilityTimer.this.delayMs);
                    }
                } else {
                    // Leaving bounds cancels the pending timer, so the full delay must pass again
                    // next time.
                    if (scheduled) {
                        timer.cancel();
                        timer.purge();
                        scheduled = false;
                    }
                }
            }
        };
        checker.start();
    }

    /**
     * Stops watching the view and cancels an armed timer, for a holder that no longer shows this
     * ad.
     */
    public void stop() {
        if (scheduled) {
            timer.cancel();
            timer.purge();
            scheduled = false;
        }
        checker.stop();
    }
}
