package com.welbetia.util;

import android.app.Activity;
import android.view.View;

import com.zennonix.app.Alaska;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType;
import com.welbetia.model.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the channel rows' buttons do: join a channel from where the user found it, and invite
 * people to a channel.
 */
public final class AvatarBinder {
    private AvatarBinder() {
    }

    /**
     * Joins the channel (an invitation's join when the user came by an invitation) and takes the
     * join button, if any, out of the row.
     */
    public static void joinChannel(Channel channel, Activity activity, View joinButton, ChannelScopeType reason) {
        boolean fromInvite = reason == ChannelScopeType.SocialInvitation || reason == ChannelScopeType.PushedInvitation;
        ChannelUtils.joinChannel(fromInvite, channel.uri, activity);
        if (joinButton != null) {
            joinButton.setEnabled(false);
            joinButton.setVisibility(View.GONE);
        }
    }

    public static void joinChannel(Channel channel, Activity activity, View joinButton) {
        joinChannel(channel, activity, joinButton, ChannelScopeType.Unknown);
    }

    /**
     * Invites people to a channel, by PIN or by user uri, with the user's message.
     */
    public static void sendChannelInvite(String channelUri, String message, ArrayList<String> pins, ArrayList<String> userUris) {
        List<JSONObject> invites = new ArrayList<JSONObject>();
        try {
            for (String pin : pins) {
                invites.add(new JSONObject().put("channelUri", channelUri).put("message", message).put("pin", pin));
            }
            for (String uri : userUris) {
                invites.add(new JSONObject().put("channelUri", channelUri).put("message", message).put("userUri", uri));
            }
        } catch (JSONException e) {
            // fixed names never fail
        }
        if (!invites.isEmpty()) {
            Alaska.getMainModel().send(DataStore.Requests.listAdd(invites, "channelInvite"));
        }
    }

    /**
     * Called when a partner app or the games service is opened from this screen. Neither caller
     * uses a result, and nothing in the code tells what is bound; it does nothing here.
     */
    public static void bind(Activity activity) {
    }
}
