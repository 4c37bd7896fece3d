package com.welbetia.ads;

import com.welbetia.util.StringUtils;

/**
 * RegistrationIpListener
 * This Listener would listen to the callback event and start the
 * asynchronous task to send the registration event
 */
public final class RegistrationIpListener extends AdsModel.PublicIpListener {
    final AdsModel adsModel;

    public RegistrationIpListener(AdsModel adsModel) {
        // adsModel.super() is required because PublicIpListener is an inner class of AdsModel.
        adsModel.super();
        this.adsModel = adsModel;
    }

    @Override
    public void onComplete(String ipAddress) {
        super.onComplete(ipAddress);
        if (!StringUtils.isEmpty(ipAddress)) {
            adsModel.registrationTask.ipAddress = ipAddress;
        }

        // registrationTask must be set before this callback; it runs even when no IP arrived.
        adsModel.registrationTask.execute();
    }
}
