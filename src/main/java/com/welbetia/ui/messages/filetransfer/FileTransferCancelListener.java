package com.welbetia.ui.messages.filetransfer;

import android.view.View;

import com.welbetia.model.Message2;

/**
 * A {@link View.OnClickListener} that tells the {@link FileTransferBinder#listener} to cancel
 * the file transfer.
 */
public final class FileTransferCancelListener implements View.OnClickListener {
    final FileTransferBinder binder;
    final Message2 message;

    public FileTransferCancelListener(final FileTransferBinder fileTransferBinder, final Message2 message) {
        this.binder = fileTransferBinder;
        this.message = message;
    }

    @Override
    public final void onClick(final View v) {
        // Uses the message captured at construction, not binder.message, so the action targets the
        // message this button was bound for.
        binder.listener.onReject(message);
    }

}
