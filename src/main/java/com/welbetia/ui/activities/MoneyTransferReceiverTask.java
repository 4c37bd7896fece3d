/*
 * Resolves the receiver of a money transfer request and then starts one of two follow-up tasks.
 * run parses regId as a local contact id and waits while the contact's existence is unknown. It
 * then fills params with a receiver PIN or URI, plus the regId. With no token it starts
 * defaultTask; with a token it starts fallbackTask, registers listener, and sends a TokenRequest.
 */
package com.welbetia.ui.activities;

import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.PYK.PykContact;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.Protocol.ChannelKind;
import com.welbetia.model.Contact2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.TriState;

import java.util.Map;

final class MoneyTransferReceiverTask implements Task2 {
    final MainActivity activity;
    final String regId;
    final Map params;
    final String message;
    final String customMessage;
    final String appId;
    final String token;
    final TaskRunner defaultTask;
    final TaskRunner fallbackTask;
    final EventListener listener;
    final String suffix;
    
    MoneyTransferReceiverTask(final MainActivity activity, final String regId, final Map params, final String message, final String customMessage, final String appId, final String token, final TaskRunner defaultTask, final TaskRunner fallbackTask, final EventListener listener, final String suffix) {
        this.activity = activity;
        this.regId = regId;
        this.params = params;
        this.message = message;
        this.customMessage = customMessage;
        this.appId = appId;
        this.token = token;
        this.defaultTask = defaultTask;
        this.fallbackTask = fallbackTask;
        this.listener = listener;
        this.suffix = suffix;
    }
    
    @Override
    public final boolean run() throws TaskException {
        long localId;
        try {
            // A regId that is not a number is logged, and the method returns true, which ends the
            // task with no alert.
            localId = Long.parseLong(this.regId);
        }
        catch (NumberFormatException ex) {
            UiLogger.logError(ex);
            return true;
        }
        final Contact2 contact = MessageFormatter.loadContactById(localId).get();
        // MAYBE means the lookup has not settled yet. Returning false leaves the task unfinished
        // so it can run again.
        if (contact.exists == TriState.MAYBE) {
            return false;
        }
        if (contact.exists == TriState.NO) {
            // For an unknown contact, it falls back to a PYK entry. Only an entry that is a BBM
            // contact is accepted; anything else shows the invalid-request alert and stops.
            final PykContact conversation = MessageFormatter.findPykContactById(localId);
            if (conversation == null || !conversation.isBbmContact()) {
                AlertUtils.showMessage(this.activity, this.activity.getString(R.string.partner_app_invalid_request_dialog_title));
                return true;
            }
            // Takes the first PIN, so the entry is expected to hold at least one.
            this.params.put("receiverPin", conversation.pins.get(0));
        }
        else {
            this.params.put("receiverUri", contact.uri);
        }
        this.params.put("receiverRegId", this.regId);
        UiLogger.logDebug("TPA: MONEY TRANSFER receiver RegId: " + this.regId + " |  message: " + this.message + " | customMessage: " + this.customMessage + " | appId: " + this.appId + " in " + MainActivity.class.getName());
        // Clears mStateHolder, which PartnerAppRequestTask reads. While it is null, that task
        // sends its message without a displayName.
        this.activity.mStateHolder = null;
        // isEmpty is true for both a null and an empty token, and either one selects defaultTask.
        if (TextUtils.isEmpty(this.token)) {
            this.activity.mSecondMonitor = this.defaultTask;
            this.activity.mSecondMonitor.start();
        }
        else {
            this.activity.mFallbackTask = this.fallbackTask;
            this.activity.mFallbackTask.start();
            // The listener is added before the request is sent, so it is already registered when a
            // reply can arrive.
            Alaska.getMainNativeModel().addListener(this.listener);
            // The request id is regId followed by suffix; for example, "42" and "_a" give "42_a".
            Alaska.getMainModel().send(new ChannelKind.Messages.TokenRequest(this.appId, this.token).withId(this.regId + this.suffix));
        }
        return true;
    }
}
