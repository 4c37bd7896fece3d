package com.welbetia.ads;

import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;

/**
 * The task the updates screen queues after dropping its cached ads: the ads service clears the
 * ads that have expired.
 */
public final class ClearExpiredAdsTask implements Task2 {
    private final AdsModel adsModel;

    public ClearExpiredAdsTask(AdsModel adsModel) {
        this.adsModel = adsModel;
    }

    @Override
    public boolean run() throws TaskException {
        adsModel.loadAd(new AdRequestBuilder.TrackingEvents.ClearExpiredAds());
        return true;
    }
}
