package com.welbetia.util;

import android.app.Activity;

import com.welbetia.model.ChannelConstants;
import com.welbetia.model.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * Messages that a partner app asked the messenger to send for it.
 */
public final class PartnerAppUtil {

    private PartnerAppUtil() {
    }

    /**
     * The code the partner app's server gets back with the message: the app's extras as JSON,
     * with the package of the app that asked.
     */
    public static String buildServerCode(Activity activity, Map<String, String> appExtras) {
        JSONObject code = new JSONObject();
        try {
            if (appExtras != null) {
                for (Map.Entry<String, String> entry : appExtras.entrySet()) {
                    code.put(entry.getKey(), entry.getValue());
                }
            }
            if (activity != null && activity.getCallingPackage() != null) {
                code.put("callingPackage", activity.getCallingPackage());
            }
        } catch (JSONException e) {
            // keys are non-null strings
        }
        return code.toString();
    }

    /**
     * Sends the partner app's message to the user of targetUri, as a message whose content is
     * the partner app's.
     */
    public static void sendAppMessage(DataStore dataStore, String appId, String appMessage, String appContext,
            String text, String targetUri, String serverCode, String incomingClickable, String outgoingClickable,
            ChannelConstants.ChannelKind.MessageOptions.Priority priority) {
        try {
            JSONObject partnerApp = new JSONObject()
                    .put("appId", appId)
                    .put("appMessage", appMessage)
                    .put("appContext", appContext)
                    .put("serverCode", serverCode)
                    .put("incomingClickable", incomingClickable)
                    .put("outgoingClickable", outgoingClickable);
            JSONObject message = new JSONObject()
                    .put("recipientUri", targetUri)
                    .put("type", "Text")
                    .put("content", text)
                    .put("contentType", "PartnerAppContent")
                    .put("partnerApp", partnerApp)
                    .put("priority", String.valueOf(priority))
                    .put("incoming", false)
                    .put("state", "Sending");
            dataStore.send(DataStore.Requests.listAdd(Collections.singletonList(message), "message"));
        } catch (JSONException e) {
            // keys are non-null strings
        }
    }
}
