/*
 * Handles a tap on a partner app message by sending the user to an in-app web view or to an
 * installed partner app. The app id, the message and the two clickable flags are fixed when
 * TpaViewHolder binds. The holder's messageContext, partnerApp and partnerStore are read at tap
 * time. A partner config for the app id selects the web view; without one, the partner app's URI
 * is opened through an ACTION_VIEW intent, or an install prompt appears when no activity can
 * handle it.
 */
package com.welbetia.messages.viewholders;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.Message2;
import com.zennonix.app.AppLogger;
import com.welbetia.ui.activities.PartnerWebViewActivity;
import com.welbetia.ui.messages.TpaContentHolder;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

final class TpaClickListener implements View.OnClickListener {
    private final String appId;
    private final Message2 message;
    /**
     * A tap is acted on only when the flag for the message's direction is true; TpaViewHolder
     * defaults both to true.
     */
    private final boolean incomingClickable;
    private final boolean outgoingClickable;
    final TpaViewHolder holder;

    TpaClickListener(TpaViewHolder holder, String appId, Message2 message, boolean incomingClickable, boolean outgoingClickable) {
        this.holder = holder;
        this.appId = appId;
        this.message = message;
        this.incomingClickable = incomingClickable;
        this.outgoingClickable = outgoingClickable;
    }

    @Override
    public final void onClick(View v) {
        AppLogger.logDebugWithClass("TpaContentMessageHolder clicked", TpaContentHolder.class);

        String messageBody = AlertUtils.getMessage(holder.messageContext);
        JSONObject partnerToken = AlertUtils.getPartnerConfig(appId, holder.partnerStore);

        // A known partner app or a partner config is enough to go on. With neither, an error is
        // shown, but only when the message carries a non-empty app id.
        if (holder.partnerApp.exists == TriState.YES || partnerToken != null) {
            try {
                // A missing context, or a direction that is not clickable, makes the tap do
                // nothing.
                if (holder.messageContext != null && (message.incoming ? incomingClickable : outgoingClickable)) {
                    if (partnerToken != null) {
                        // Open the partner's web view with the invocation url
                        JSONObject invocation = partnerToken.getJSONObject("invocation");
                        if (invocation != null) {
                            // The invocation's url template is expanded with the message body and
                            // passed with the invocation object to buildInvocationUrl; a null
                            // result opens nothing. With org.json, a missing invocation object or
                            // url string throws JSONException, which is logged below.
                            String initialUrl = AlertUtils.buildInvocationUrl(invocation,
                                    AlertUtils.expandUrl(invocation.getString("url"), messageBody));
                            if (initialUrl != null) {
                                Intent intent = new Intent(holder.getActivity(), PartnerWebViewActivity.class);
                                intent.putExtra("initialUrl", initialUrl);
                                // The conversation extra is added only when the message has a
                                // conversation id.
                                if (message.conversationId != null) {
                                    intent.putExtra("conversationUri", message.conversationId);
                                }
                                intent.putExtra("partnerToken", AlertUtils.getPartnerToken(partnerToken));
                                intent.putExtra("paypalToken", true);
                                intent.putExtra("appId", appId);
                                holder.getActivity().startActivity(intent);
                            }
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Availability is checked against the partner app's base URI; the
                        // message-specific URI replaces it only once a handler is known to exist.
                        intent.setData(Uri.parse(holder.partnerApp.uri));
                        if (!AlertUtils.isIntentAvailable(Alaska.getInstance().getApplicationContext(), intent)) {
                            AppLogger.logDebug("TPA: app is not installed: " + holder.partnerApp.name + " in " + TpaContentHolder.class.getName());
                            AlertUtils.showInstallPrompt(holder.getActivity(), holder.partnerApp.name, holder.partnerApp.installUrl);
                        } else {
                            String installedAppUri = AlertUtils.buildAppUri(holder.partnerApp.uri, messageBody);
                            intent.setData(Uri.parse(installedAppUri));
                            // FLAG_ACTIVITY_NEW_TASK starts the partner activity as a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            AppLogger.logDebug("Invoke TPA Uri: " + installedAppUri + " in " + TpaContentHolder.class.getName());

                            holder.getActivity().startActivity(intent);
                        }
                    }
                }
            } catch (ActivityNotFoundException e) {
                // A failed launch or a malformed partner config is logged, and the tap has no
                // other effect.
                AppLogger.logError("Error trying to invoke url for partner appid: " + holder.partnerApp.appId, e);
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
        } else {
            if (!TextUtils.isEmpty(appId)) {
                AlertUtils.showError(holder.getActivity(), holder.getActivity().getString(R.string.partner_app_feature_unavailable_error));
            }
        }
    }
}
