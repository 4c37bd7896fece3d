/*
 * Checks a partner app registration in two stages: first whether the requested partner app exists,
 * then whether the user's own contact has a known status. A missing app, or a status of NO, shows
 * the invalid-request dialog. A found app with a settled status builds a partner dialog from the
 * app, the user's contactId as a string and the context passed in as cookie, then posts it through
 * the handler for DialogHandler to show. Any MAYBE leaves handled false, so nothing is shown on
 * that run.
 */
package com.welbetia.ui.activities;

import android.os.Handler;
import android.os.Message;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.PartnerApp;
import com.welbetia.model.Contact2;
import com.welbetia.conversation.format.PartnerAppRequest;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.TriState;

final class RegisterCheckTask extends TaskRunner {
    private final PartnerAppRequest request;
    private final OpenInBbmActivity activity;
    private final String cookie;

    private final Handler handler;

    RegisterCheckTask(OpenInBbmActivity activity, PartnerAppRequest request, Handler handler, String cookie) {
        this.activity = activity;
        this.request = request;
        this.handler = handler;
        this.cookie = cookie;
    }

    @Override
    protected boolean runUntilTrue() throws TaskException {
        boolean handled = false;
        PartnerApp app = request.get();
        if (app.exists != TriState.MAYBE) {
            if (app.exists == TriState.NO) {
                String title= activity.getString(R.string.partner_app_register_failed_dialog_title);
                String message = activity.getString(R.string.partner_app_invalid_request_dialog);
                activity.showInvalidRequestDialog();
                handled = true;
            } else {
                //found partner.
                //lets see if bbm user exists. if not, we should display error. Can not register without bbm access
                final Message msg = handler.obtainMessage();

                //get the self contact
                Contact2 self = Alaska.getMainModel().getMyUser();
                if (self.bbmStatus == TriState.NO) {
                    String title= activity.getString(R.string.partner_app_register_failed_dialog_title);
                    String message= activity.getString(R.string.partner_app_register_failed_dialog_message, "");
                    activity.showInvalidRequestDialog();
                    handled = true;
                } else {
                    // A MAYBE status falls through with handled still false, and the obtained
                    // message is not sent.
                    if (self.bbmStatus != TriState.MAYBE) {
                        long pin =  Alaska.getMainModel().getMyUser().contactId;
                        msg.obj = AlertUtils.createPartnerDialog(activity, app, Long.toString(pin), cookie);
                        handler.sendMessage(msg);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }
}
