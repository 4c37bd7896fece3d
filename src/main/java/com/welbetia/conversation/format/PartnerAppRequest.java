package com.welbetia.conversation.format;

import com.zennonix.app.Alaska;
import com.welbetia.model.PartnerApp;

/**
 * Looks up a partner app in the main store by its id. Reading the record asks the core for it;
 * its state stays MAYBE until the core has answered.
 */
public final class PartnerAppRequest {
    private final String appId;

    public PartnerAppRequest(String appId) {
        this.appId = appId;
    }

    public PartnerApp get() {
        return Alaska.getMainModel().getPartnerApp(appId);
    }
}
