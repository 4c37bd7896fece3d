/*
 * While the main model reports setup incomplete, returns false; once setup is complete, calls
 * registerPartnerApp with the stored URI and path segments, shuts down the registration monitor
 * started before queueing, and returns true.
 */
package com.welbetia.ui.activities;

import android.net.Uri;

import com.zennonix.app.Alaska;
import com.welbetia.async.Task;
import com.welbetia.async.TaskException;
import com.welbetia.monitor.MonitorRegistry;

import java.util.List;

final class RegistrationTask implements Task {

    private final OpenInBbmActivity activity;
    private final Uri uri;
    private final List list;

    public RegistrationTask(OpenInBbmActivity activity, Uri uri, List pathSegments) {
        this.activity = activity;
        this.uri = uri;
        this.list = pathSegments;
    }

    @Override
    public boolean run() throws TaskException {
        boolean handled = false;

        if (Alaska.getMainModel().isSetupComplete()) {
            OpenInBbmActivity.registerPartnerApp(activity, uri, list);
            // clean up monitor registry
            MonitorRegistry.MonitorType.OPEN_IN_BBM_ACTIVITY_TPA_REGISTRATION.shutdown();
            handled = true;
        }

        return handled;
    }
}
