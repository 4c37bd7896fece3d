package com.welbetia.ui.messages.filetransfer;

import android.view.View;

import com.welbetia.model.Message2;

/**
 * A {@link View.OnClickListener} that passes the message to
 * {@code onDecline} of the {@link RequestHdHelper#listener}.
 */
public final class HdAcceptClickListener implements View.OnClickListener {
    final RequestHdHelper helper;
    final Message2 message;

    public HdAcceptClickListener(final RequestHdHelper requestHdHelper, final Message2 message) {
        this.helper = requestHdHelper;
        this.message = message;
    }

    @Override
    public final void onClick(final View v) {
        // Forwards the message captured at construction to onDecline; the helper's message field
        // is not read.
        helper.listener.onDecline(message);
    }
}
