/*
 * Handles a message asking to open another app for a conversation partner, using an activity held
 * weakly by the base handler. It reads the invoke URL, sender and receiver ids, token, display
 * name and install URL from the message's map. A receiver id that is zero or unparsable is
 * rejected with an alert. Otherwise the app is opened through a VIEW intent when something can
 * handle the invoke URL, and an install prompt is shown when nothing can.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.util.AlertUtils;

import java.util.Map;

public final class TpaInvokeHandler extends WeakActivityHandler {
    public TpaInvokeHandler(Activity activity) {
        super(activity);
    }

    @Override
    public final void onActivityMessage(Message msg, Activity activity) {
        // msg.obj must be a Map holding String values under these keys; any other value type fails
        // the casts.
        Map data = (Map) msg.obj;
        String tpaInvokeUrl = (String) data.get("invokeUrl");
        String tpaSenderId = (String) data.get("senderId");
        String tpaReceiverId = (String) data.get("receiverId");
        String tpaToken = (String) data.get("token");
        String tpaDisplayName = (String) data.get("displayName");
        String tpaStoreUrl = (String) data.get("installUrl");
        long receiverId = 0;
        try {
            // For example, "abc" or a missing key makes parseLong throw, so the error is logged
            // and receiverId stays 0. "0" also parses to 0, and both lead to the invalid-request
            // alert.
            receiverId = Long.parseLong(tpaReceiverId);
        } catch (Exception ex) {
            AppLogger.logError("Received invalid receiver:" + ex, new Object[0]);
        }
        if (receiverId == 0) {
            AlertUtils.showAlert(activity, activity.getString(R.string.partner_app_invalid_request_dialog_title), activity.getString(R.string.partner_app_contact_no_regid_message));
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(tpaInvokeUrl));
        // Availability is checked against the plain invoke URL. The sender, receiver and token are
        // added afterwards by buildInvokeUri, and that URI replaces the intent data.
        if (AlertUtils.isIntentAvailable(Alaska.getInstance().getApplicationContext(), intent)) {
            String invokeUri = AlertUtils.buildInvokeUri(tpaInvokeUrl, tpaSenderId, tpaReceiverId, tpaToken);
            AppLogger.logDebug("Invoke TPA Uri: " + invokeUri + " in " + ConversationActivity.class.getName());
            intent.setData(Uri.parse(invokeUri));
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ex2) {
                // A failed start is only logged; this path returns without showing the install
                // prompt.
                AppLogger.logInfo("Invoke TPA failed in " + ConversationActivity.class.getName());
                AppLogger.logError(ex2);
                return;
            }
        }
        AppLogger.logDebug("TPA: app is not installed: " + tpaDisplayName + " in " + ConversationActivity.class.getName());
        AlertUtils.showInstallPrompt(activity, tpaDisplayName, tpaStoreUrl);
    }
}
