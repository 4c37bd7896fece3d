/*
 * Collects the ids of post ads already marked rendered and passes them to AdConfigs.deleteAds. It
 * reads the post ads through the model's getPostAds, so it may issue a new post ad request when
 * that weak cache is empty. It returns true whenever the query is non-empty, even if none of its
 * ads was rendered.
 */
package com.welbetia.ads;

import com.zennonix.app.AppLogger;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.List;

public final class RemoveRenderedAdsTask implements Task2 {
    final AdsModel adsModel;

    public RemoveRenderedAdsTask(AdsModel adsModel) {
        this.adsModel = adsModel;
    }

    @Override public boolean run() throws TaskException {
        boolean hasRenderedAds = false;
        QueryResult<SponsoredAd> result = adsModel.getPostAds();
        if (!result.isEmpty()) {
            List<String> rendered = new ArrayList<String>();
            for (SponsoredAd ad : result.get()) {
                if (ad.rendered) {
                    rendered.add(ad.adId);
                }
            }
            AppLogger.logDebug(AdsModel.logTag +"Removing rendered ads " +rendered);
            AdConfigs.deleteAds(rendered);
            hasRenderedAds = true;
        }
        return hasRenderedAds;
    }
}
