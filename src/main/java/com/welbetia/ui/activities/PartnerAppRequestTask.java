/*
 * Finishes the name lookup started by PartnerAppNameTask, using the PartnerApp from the activity's
 * mStateHolder. It waits while existence is MAYBE and shows the invalid-request alert on NO.
 * Otherwise it adds the app's name to params before sending the TPA message.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.R;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.model.PartnerApp;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.TriState;

final class PartnerAppRequestTask implements Task2 {
    final PartnerAppNameTask parent;
    
    PartnerAppRequestTask(final PartnerAppNameTask parent) {
        this.parent = parent;
    }
    
    @Override
    public final boolean run() throws TaskException {
        // If mStateHolder has been cleared, the message is still sent, just with no displayName.
        if (this.parent.activity.mStateHolder != null) {
            final PartnerApp partnerApp = this.parent.activity.mStateHolder.get();
            if (partnerApp.exists == TriState.MAYBE) {
                return false;
            }
            if (partnerApp.exists == TriState.NO) {
                AlertUtils.showMessage(this.parent.activity, this.parent.activity.getString(R.string.partner_app_invalid_request_dialog_title));
                return true;
            }
            this.parent.params.put("displayName", partnerApp.name);
        }
        MainActivity.sendTpaMessage(this.parent.activity, this.parent.params);
        return true;
    }
}
