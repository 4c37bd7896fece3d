/*
 * Records an ad click through the adapter's event tracker, then opens the ad as a display ad or a
 * channel ad according to its display type.
 */
package com.welbetia.ui.adapters;

import android.app.Activity;
import android.view.View;

import com.zennonix.app.AppLogger;
import com.welbetia.ads.AdConfigs;
import com.welbetia.feeds.FeedsRequests;

final class SponsoredAdClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final Activity activity;
    final UpdatesAdapter.SponsoredAdHolder holder;

    SponsoredAdClickListener(UpdatesAdapter outer, UpdatesAdapter.SponsoredAdHolder sponsoredAdHolder, Activity hostActivity) {
        adapter = outer;
        holder = sponsoredAdHolder;
        activity = hostActivity;
    }

    @Override
    public final void onClick(View view) {
        // Tracking happens before the switch, so every click is counted, including display types
        // that have no branch.
        adapter.eventTracker.track(FeedsRequests.createAdClickRequest(holder.ad.adId));
        switch (holder.ad.displayType) {
            default:
                break;

            case Display:
                AdConfigs.openDisplayAd(holder.ad, holder.ad.key, AdConfigs.adPlacement,
                        holder.position, activity);
                break;

            case Channel:
                // openChannelAd takes the activity before the position, the reverse of
                // openDisplayAd, and takes no ad key.
                AdConfigs.openChannelAd(holder.ad, AdConfigs.adPlacement, activity, holder.position);
                break;
        }
        AppLogger.logVerbose("Sponsored post button clicked");
    }
}
