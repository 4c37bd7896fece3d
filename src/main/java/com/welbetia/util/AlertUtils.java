package com.welbetia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.welbetia.model.MessageContext;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.zennonix.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Partner apps (third-party apps that send messages through the app and are invoked from them):
 * the fields of their message contexts, their invoke links, checks of what they send, and the
 * alerts about them.
 */
public final class AlertUtils {

    private static final Pattern PARTNER_ID = Pattern.compile("[A-Za-z0-9_.\\-]{1,128}");
    private static final int MAX_TEXT = 2000;

    private AlertUtils() {
    }

    // ---- What a partner app's message context holds

    private static String field(MessageContext context, String name) {
        return context == null || context.data == null ? "" : context.data.optString(name, "");
    }

    public static String getAppId(MessageContext context) {
        return field(context, "appId");
    }

    public static String getMessage(MessageContext context) {
        return field(context, "message");
    }

    public static String getCustomMessage(MessageContext context) {
        return field(context, "customMessage");
    }

    public static String getInvocationData(MessageContext context) {
        return field(context, "invocationData");
    }

    public static String getPartnerToken(JSONObject partner) {
        return partner == null ? "" : partner.optString("token", "");
    }

    /** The extras sent with a partner app's message: the map as a JSON object. */
    public static JSONObject buildMessageExtras(Context context, Map<String, String> extras) {
        JSONObject json = new JSONObject();
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    // A null key is skipped.
                }
            }
        }
        return json;
    }

    // ---- Checks of what a partner app sends

    /** A text from a partner app: trimmed, without control characters, at most 2000 characters; null gives "". */
    public static String sanitize(String text) {
        String clean = StringUtils.sanitize(text);
        return clean.length() > MAX_TEXT ? clean.substring(0, MAX_TEXT) : clean;
    }

    public static boolean isValidPartnerId(String id) {
        return id != null && PARTNER_ID.matcher(id).matches();
    }

    /** A registration id: a positive number. */
    public static boolean isValidRegId(String regId) {
        try {
            return regId != null && Long.parseLong(regId.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A partner app's link, "bbmi:///api/<action>" as PartnerWebViewActivity builds them: "api" and an
     * action (a host, if any, read as the first segment, as OpenInBbmActivity reads it).
     */
    public static boolean isValidUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        List<String> path = uri.getPathSegments();
        return TextUtils.isEmpty(uri.getHost()) ? path.size() > 1 && "api".equalsIgnoreCase(path.get(0))
                : "api".equalsIgnoreCase(uri.getHost()) && !path.isEmpty();
    }

    // ---- Invoke links

    /** The partner's invoke url with the sender, receiver and token added as parameters. */
    public static String buildInvokeUri(String invokeUrl, String senderId, String receiverId, String token) {
        return Uri.parse(invokeUrl).buildUpon()
                .appendQueryParameter("senderId", senderId)
                .appendQueryParameter("receiverId", receiverId)
                .appendQueryParameter("token", token)
                .build().toString();
    }

    /** url with the invocation data put in its "{data}" place, or added as the "data" parameter. */
    public static String expandUrl(String url, String invocationData) {
        if (url == null) {
            return null;
        }
        String data = invocationData == null ? "" : invocationData;
        if (url.contains("{data}")) {
            return url.replace("{data}", Uri.encode(data));
        }
        return TextUtils.isEmpty(data) ? url : Uri.parse(url).buildUpon().appendQueryParameter("data", data).build().toString();
    }

    /** The url to open for an invocation: its "url" when it names one, else url. */
    public static String buildInvocationUrl(JSONObject invocation, String url) {
        String own = invocation == null ? "" : invocation.optString("url", "");
        return own.isEmpty() ? url : own;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    // ---- Alerts

    /** An alert (title, message) whose dismissal tells listener. */
    public static AlertDialog showDialog(Activity activity, String message, String title, DialogInterface.OnCancelListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setOnCancelListener(listener)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /** An alert with the message and an OK button. */
    public static AlertDialog showMessage(Activity activity, String message) {
        return showDialog(activity, message, null, null);
    }

    /**
     * The store's attachment app (an element of the core's "attachmentList" setting) whose id is
     * regId, or null. Also brings store.loaded up to date: whether the core has answered for the
     * list.
     */
    public static JSONObject getAttachmentList(String regId, com.welbetia.model.DataStore store) {
        com.welbetia.util.AdSetting setting = store.getGlobal("attachmentList");
        store.loaded = setting.exists != TriState.MAYBE;
        org.json.JSONArray apps = setting.data.optJSONArray("value");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app != null && regId != null && regId.equals(app.optString("id"))) {
                return app;
            }
        }
        return null;
    }

    /** An alert (title, message) with an OK button. */
    public static AlertDialog showAlert(Activity activity, String title, String message) {
        return showDialog(activity, message, title, null);
    }

    /** Tells that the partner app name isn't installed and offers its store page. */
    public static void showInstallPrompt(final Context activity, String name, final String storeUrl) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.partner_app_not_installed, name))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(storeUrl)) {
                            return;
                        }
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                        } catch (ActivityNotFoundException e) {
                            UiUtils.showToast(activity, storeUrl);
                        }
                    }
                })
                .show();
    }

    /** A dialog telling that the device (or the service) is not connected. */
    public static android.support.v7.app.AlertDialog.Builder createConnectionDialog(Context context, boolean deviceDisconnected) {
        return new android.support.v7.app.AlertDialog.Builder(context)
                .setMessage(deviceDisconnected ? R.string.network_unavailable : R.string.service_unavailable)
                .setPositiveButton(android.R.string.ok, null);
    }

    /**
     * Sends a partner app's message into the chat with the receiver: the app, its message and
     * context, the custom text, the extras, what may be clicked on each side, and why it is sent.
     */
    public static void sendAppMessage(com.welbetia.model.MainModel model, String appId, String appMessage,
            String appContext, String customMessage, String receiverUri, JSONObject extras,
            String incomingClickable, String outgoingClickable,
            com.welbetia.model.Protocol.Requests.SendAppMessage.Reason reason) {
        JSONObject data = new JSONObject();
        try {
            data.put("appId", appId)
                    .put("appMessage", appMessage)
                    .put("appContext", appContext)
                    .put("customMessage", customMessage)
                    .put("receiverUri", receiverUri)
                    .put("extras", extras == null ? new JSONObject() : extras)
                    .put("incomingClickable", incomingClickable)
                    .put("outgoingClickable", outgoingClickable)
                    .put("reason", reason == null ? "None" : reason.name());
        } catch (JSONException e) {
            return;
        }
        model.send(new com.welbetia.nativeservice.ServiceMessage("sendAppMessage", data));
    }

    /**
     * A token listener that puts the receiver the lookup found into the holder.
     */
    public static com.welbetia.platform.TokenListener createTokenListener(final ValueHolder<String> receiver) {
        return new com.welbetia.platform.TokenListener() {
            @Override
            public void onReceiverFound(String receiverUri) {
                receiver.set(receiverUri);
            }
        };
    }

    /** The title of a partner app's message content. */
    public static String getPartnerTitle(MessageContext context) {
        return field(context, "title");
    }

    /**
     * The address that opens the partner app on the message's data: the app's uri with the
     * invocation data as its "data" query value.
     */
    public static String buildAppUri(String appUri, String invocationData) {
        Uri.Builder builder = Uri.parse(appUri == null ? "" : appUri).buildUpon();
        if (invocationData != null && !invocationData.isEmpty()) {
            builder.appendQueryParameter("data", invocationData);
        }
        return builder.build().toString();
    }

    /** The partner app's icon from its local file; the view stays as it is while there is none. */
    public static void loadAppIcon(com.welbetia.model.PartnerApp app, android.widget.ImageView view) {
        if (app != null && view != null && app.iconPath != null && !app.iconPath.isEmpty()) {
            view.setImageURI(Uri.fromFile(new java.io.File(app.iconPath)));
        }
    }

    /** Tells the user of a failure in a short message. */
    public static void showError(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the user whether the partner app may connect with the app as this user. Allowing registers
     * the app with the core (its id, the request's cookie and the user's PIN); both answers close
     * the screen that asked.
     */
    public static android.support.v7.app.AlertDialog.Builder createPartnerDialog(final Activity activity,
            final com.welbetia.model.PartnerApp app, final String pin, final String cookie) {
        final String name = app == null ? "" : app.name;
        return new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.partner_app_register_title, name))
                .setMessage(activity.getString(R.string.partner_app_register_message, name, pin))
                .setNegativeButton(R.string.partner_app_register_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setPositiveButton(R.string.partner_app_register_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        com.welbetia.model.DataStore store = com.welbetia.model.DataStore.getRunning();
                        if (store != null && app != null) {
                            java.util.List<JSONObject> elements = new java.util.ArrayList<JSONObject>();
                            try {
                                elements.add(new JSONObject().put("appId", app.appId).put("registered", true)
                                        .put("cookie", cookie).put("pin", pin));
                                store.send(com.welbetia.model.DataStore.Requests.listChange(elements, "partnerApp"));
                            } catch (JSONException e) {
                                // fixed names never fail
                            }
                        }
                        activity.finish();
                    }
                });
    }

    /**
     * The configuration of the partner app as the core sent it (its element, e.g. with "iconUrl");
     * null while the core hasn't confirmed the app.
     */
    public static JSONObject getPartnerConfig(String appId, com.welbetia.store.Store store) {
        if (appId == null || store == null) {
            return null;
        }
        com.welbetia.model.PartnerApp app = store.getPartnerApp(appId);
        return app.exists == com.welbetia.util.TriState.YES ? app.json : null;
    }

    /**
     * A listener of the core's answer to a partner app's contact info request ("contactInfo"):
     * the answer's message goes into message.
     */
    public static com.welbetia.nativeservice.EventListener createValueListener(final ObservableValue<String> message) {
        return new com.welbetia.nativeservice.EventListener() {
            @Override
            public void onEvent(com.welbetia.nativeservice.ServiceMessage answer) {
                if (answer != null && "contactInfo".equals(answer.type) && answer.data != null) {
                    message.set(answer.data.optString("message", answer.data.toString()));
                }
            }
        };
    }

    /**
     * The address that opens the partner app on a contact: the app's uri with the contact's id,
     * the context and the message as query parameters.
     */
    public static String buildPartnerAppUri(String appUri, String id, String context, String message) {
        Uri.Builder builder = Uri.parse(appUri == null ? "" : appUri).buildUpon();
        if (id != null) {
            builder.appendQueryParameter("id", id);
        }
        if (context != null) {
            builder.appendQueryParameter("context", context);
        }
        if (message != null) {
            builder.appendQueryParameter("message", message);
        }
        return builder.build().toString();
    }

    /** A listener of the core that puts the token of its next partner token answer in the value. */
    public static EventListener wrap(final ObservableValue<String> token) {
        return new EventListener() {
            @Override
            public void onEvent(ServiceMessage message) {
                if ("generatePartnerTokenResponse".equals(message.type)) {
                    token.set(getPartnerToken(message.data));
                }
            }
        };
    }
}
