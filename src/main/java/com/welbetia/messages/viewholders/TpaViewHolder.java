/*
 * Binds a partner app message. It looks up the MessageContext and partner app record, fills the
 * bubble body and the partner content view, and installs click and long-click listeners on the
 * bubble. Fields shared with TpaClickListener and TpaLayoutRunnable are package-private, so those
 * classes read the latest bound values at tap or layout time. clear empties both texts, drops the
 * listeners and forgets the partner app, so a later bind that returns early leaves a bubble with
 * no listeners.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.welbetia.model.Message2;
import com.welbetia.model.PartnerApp;
import com.welbetia.model.MessageContext;
import com.welbetia.model.DataStore;
import com.zennonix.app.AppLogger;
import com.welbetia.messages.view.BBMTPAView;
import com.welbetia.store.StoreRepository;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.TpaContentHolder;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.TriState;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Partner app message. The bubble body shows the context's custom message (the sender's text), the
 * TPA view shows the partner content (the context's message), and a click opens the partner.
 */
public final class TpaViewHolder extends ChatBubbleViewHolder {
    private DataStore dataStore;
    BBMTPAView tpaView;
    PartnerApp partnerApp;
    MessageContext messageContext;
    /**
     * Partner configuration store, taken from the data store in the constructor; TpaClickListener
     * uses it to find the partner config for an app id.
     */
    StoreRepository partnerStore;

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        tpaView = new BBMTPAView(inflater.getContext());
        return tpaView;
    }

    public TpaViewHolder(Activity activity, DataStore dataStore, boolean incoming) {
        super(activity, incoming);
        this.dataStore = dataStore;
        partnerStore = this.dataStore.getStoreRepository();
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList(contentView);
    }

    @Override
    public final void clear() {
        bubble.messageBody.setText("");
        tpaView.getTpaContent().setText("");
        bubble.setOnClickListener(null);
        bubble.setOnLongClickListener(null);
        partnerApp = null;
    }

    @Override
    public final void bindContent(MessageItem messageItem) {

        Message2 message = messageItem.message;
        if (message.exists != TriState.YES) {
            // Shouldn't ever get here. Nonexistent messages have their own item type.
            AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
            return;
        }
        messageContext = dataStore.getMessageContext(message.contextId);
        if (messageContext == null) {
            AppLogger.logInfoWithClass("TextMessageContext cannot be empty.", TpaContentHolder.class);
            return;
        }

        String appId = AlertUtils.getAppId(messageContext);
        TpaClickListener viewClickListener = null;
        TpaLongClickListener viewLongClickListener = null;

        // Clickable flags come from the context data; optBoolean gives true when a key is absent
        // or its value cannot be read as a boolean.
        JSONObject adaptiveContentMap = messageContext.data;
        boolean incomingClickable = adaptiveContentMap.optBoolean("incomingClickable", true);
        boolean outgoingClickable = adaptiveContentMap.optBoolean("outgoingClickable", true);

        // A new listener pair is created on every bind and captures this bind's app id, message
        // and flags.
        partnerApp = dataStore.getPartnerApp(appId);
        viewClickListener = new TpaClickListener(this, appId, message, incomingClickable, outgoingClickable);
        viewLongClickListener = new TpaLongClickListener(this);

        // The bubble body shows the sender's custom text only when that text has a non-whitespace
        // character; "  " hides the body.
        if (tpaView.getTpaContent() != null) {
            String messageBody = AlertUtils.getCustomMessage(messageContext);
            if (!TextUtils.isEmpty(messageBody.trim())) {
                bubble.messageBody.setVisibility(View.VISIBLE);
                bubble.messageBody.setText(messageBody);
            } else {
                bubble.messageBody.setVisibility(View.GONE);
            }
        }

        String messageBody = AlertUtils.getMessage(messageContext);

        // Partner content is set only for a non-null message, and the layout runnable is posted
        // after the text so the icon background follows the new text's height.
        if (messageBody != null) {
            tpaView.getTpaContent().setLinkTextColor(android.support.v4.content.ContextCompat.getColor(tpaView.getContext(), R.color.black));
            tpaView.getTpaContent().setText(messageBody);
            tpaView.getTpaContent().post(new TpaLayoutRunnable(this));
        }

        bubble.setOnClickListener(viewClickListener);
        bubble.setOnLongClickListener(viewLongClickListener);
    }
}
