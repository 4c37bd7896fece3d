package com.welbetia.ads;

import com.welbetia.util.StringUtils;

/**
 * The public IP callback of the attribution registration the main screen starts: once the IP
 * lookup finishes the registration task runs, with the IP when one arrived (an empty IP still
 * starts it, without the address).
 */
public final class AttributionRegistrationIpListener extends AdsModel.PublicIpListener {
    private final AdsModel adsModel;

    public AttributionRegistrationIpListener(AdsModel adsModel) {
        adsModel.super();
        this.adsModel = adsModel;
    }

    @Override
    public void onComplete(String ipAddress) {
        super.onComplete(ipAddress);
        AdsModel.AttributionRegistrationTask task = adsModel.registrationTask;
        if (task == null) {
            return;
        }
        if (!StringUtils.isEmpty(ipAddress)) {
            task.ipAddress = ipAddress;
        }
        task.execute();
    }
}
