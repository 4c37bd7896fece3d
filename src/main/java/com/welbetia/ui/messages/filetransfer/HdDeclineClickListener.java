package com.welbetia.ui.messages.filetransfer;

import android.view.View;

import com.welbetia.model.Message2;

/**
 * A {@link View.OnClickListener} that passes the message to
 * {@code onCancel} of the {@link RequestHdHelper#listener}.
 */
public final class HdDeclineClickListener implements View.OnClickListener {
    final RequestHdHelper helper;
    final Message2 message;

    public HdDeclineClickListener(final RequestHdHelper requestHdHelper, final Message2 message) {
        this.helper = requestHdHelper;
        this.message = message;
    }

    @Override
    public final void onClick(final View v) {
        // Forwards the message captured at construction to onCancel; the helper's message field is
        // not read.
        helper.listener.onReject(message);
    }
}
