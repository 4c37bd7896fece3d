package com.welbetia.ui.messages.filetransfer;

import android.view.View;

import com.welbetia.model.Message2;

/**
 * A {@link View.OnClickListener} that tells the {@link FileTransferBinder#listener} to accept
 * the file request.
 */
public final class AcceptActionClickListener implements View.OnClickListener {
    final FileTransferBinder binder;
    final Message2 message;

    public AcceptActionClickListener(final FileTransferBinder fileTransferBinder, final Message2 message) {
        this.binder = fileTransferBinder;
        this.message = message;
    }

    @Override
    public final void onClick(final View v) {
        // Uses the message captured at construction, not binder.message, so the action targets the
        // message this button was bound for.
        binder.listener.onApprove(message);
    }

}
