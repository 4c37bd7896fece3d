/*
 * Reports a click on an InMobi native ad and opens its landing page, or only logs when the ad
 * object is gone.
 */
package com.welbetia.ui.adapters;

import android.view.View;

import com.zennonix.app.AppLogger;
import com.welbetia.ads.AdItem;
import com.welbetia.util.InMobiNativeAd;

final class InMobiNativeAdClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final AdItem item;

    InMobiNativeAdClickListener(UpdatesAdapter outer, AdItem adItem) {
        adapter = outer;
        item = adItem;
    }

    @Override
    public final void onClick(View view) {
        // The payload is cast to InMobiNativeAd. A null payload and a null nativeAd each get their
        // own log line and no click report.
        InMobiNativeAd inMobiNativeAd = (InMobiNativeAd) item.payload;
        if (inMobiNativeAd != null) {
            // nativeAd can be null even when the wrapper itself exists.
            if (inMobiNativeAd.nativeAd != null) {
                AppLogger.logDebug("InMobi Native Ad is clicked by user");
                inMobiNativeAd.nativeAd.reportAdClickAndOpenLandingPage(null);
                return;
            }
            AppLogger.logInfo("InMobi Native Ad is destoryed or garbage collected while being displayed");
            return;
        } else {
            AppLogger.logVerbose("Sounds like Native Ad is destoryed. Not kidding...");
            return;
        }
    }
}
