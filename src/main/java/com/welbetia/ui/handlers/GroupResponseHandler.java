package com.welbetia.ui.handlers;

import com.zennonix.app.Alaska;
import com.welbetia.calendar.Group;
import com.welbetia.invite.InviteHelper;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.activities.GroupConversationActivity;
import com.welbetia.util.PassphraseUtil;

import org.json.JSONArray;

/**
 * Waits for the core's answer to a request for a copy of a group (the answer carries the request's
 * cookie), then shares the group's invite with the values the answer gives; the group read when
 * the copy was asked for stands in when the answer holds no group.
 */
public final class GroupResponseHandler implements EventListener {

    final GroupConversationActivity activity;

    final String cookie;

    final Group group;

    public GroupResponseHandler(GroupConversationActivity activity, String cookie, Group group) {
        this.activity = activity;
        this.cookie = cookie;
        this.group = group;
    }

    @Override
    public void onEvent(ServiceMessage message) {
        if (!"listElements".equals(message.type) || !cookie.equals(message.data.optString("cookie"))) {
            return;
        }
        Alaska.getBbidModel().session.listeners.remove(this);
        JSONArray elements = message.data.optJSONArray("elements");
        final Group copy = new Group(group);
        copy.parse(elements == null ? null : elements.optJSONObject(0));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InviteHelper.shareInvite(activity, copy.uri, copy.name, PassphraseUtil.getPassphrase(copy));
            }
        });
    }

    @Override
    public void onResync() {
    }
}
