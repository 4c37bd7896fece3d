/*
 * Listens on the main model's event source for the reply to one cookie-tagged invite request sent
 * from OpenInBbmActivity. Only listAdd messages whose cookie equals the stored one are acted on.
 * The first element is parsed as a group member: an accepted member opens its chat, and any other
 * status opens the received or sent pending-invite screen, depending on the incoming flag. Whether
 * or not parsing succeeds, the finally block detaches the listener, cancels the timeout runnable
 * and clears the activity's pendingListener, so neither this listener nor InviteTimeoutRunnable
 * acts again.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.GroupMember2;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.ContactNavigator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PendingInviteListener implements EventListener {
    final OpenInBbmActivity activity;
    final String cookie;
    final Handler handler;
    final Runnable timeoutTask;

    PendingInviteListener(OpenInBbmActivity activity, String cookie, Handler handler, Runnable timeoutTask) {
        this.activity = activity;
        this.cookie = cookie;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void onEvent(ServiceMessage msg) {
        if (msg.type.equalsIgnoreCase("listAdd") == false) {
            return;
        }

        final JSONObject data = msg.data;
        if (data.has("cookie") == false) {
            return;
        }

        String cookie = data.optString("cookie");
        if (TextUtils.equals(this.cookie, cookie) == false) {
            return;
        }

        try {
            final JSONArray elements = data.getJSONArray("elements");

            GroupMember2 member = new GroupMember2();
            // getJSONObject(0) throws JSONException on an empty array; the catch logs it, the
            // finally cleanup still runs, and the activity stays open.
            member.parse(elements.getJSONObject(0));

            if (member.status == GroupMember2.ResponseStatus.Accepted) {
                ContactNavigator.openChat(activity, member.conversationUri);
            } else {
                Intent intent = new Intent(activity, member.incoming ? ReceivedPendingInviteActivity.class : SentPendingInviteActivity.class);
                intent.putExtra("pending_contact_id", member.contactId);
                activity.startActivity(intent);
            }
            activity.finish();

        } catch (JSONException e) {
            AppLogger.logError(e);
        } finally {
            Alaska.getMainModel().service.eventSource.removeListener(this);
            handler.removeCallbacks(timeoutTask);
            activity.pendingListener = null;
        }
    }

    @Override
    public void onResync() {
    }
}
