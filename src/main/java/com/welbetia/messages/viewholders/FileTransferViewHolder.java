/*
 * Renders a file-transfer chat bubble. createContentView builds a BBMFileTransferView and a
 * FileTransferBinder that wraps it, and bindContent needs both. bindContent copies the message
 * onto the binder and then picks one of three sources. A message with a transfer entry id uses
 * that FileTransferEntry's status. Failing that, a TIFF FileTransfer from the store is used.
 * Failing that, a shared URL read as JSON from the message context is shown. Whatever the branch,
 * the accept, decline and cancel buttons get fresh listeners for the bound message, and clear
 * wipes the texts and progress so the holder can be reused.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.messages.view.BBMFileTransferView;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.FileTransferEntry;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.models.SharedUrlJson;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.ui.messages.actions.MessageActions;
import com.welbetia.ui.messages.filetransfer.AcceptActionClickListener;
import com.welbetia.ui.messages.filetransfer.FileTransferBinder;
import com.welbetia.ui.messages.filetransfer.FileTransferCancelListener;
import com.welbetia.ui.messages.filetransfer.FileTransferDeclineListener;
import com.welbetia.util.FileUtils;
import com.welbetia.util.TransferErrorUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A FileTransferViewHolder has a single child view, a BBMFileTransferView.
 */
public final class FileTransferViewHolder extends ChatBubbleViewHolder {

    /**
     * Last bound message, handed to the button listeners created at the end of bindContent.
     */
    Message2 message;
    private DataStore store;
    private BBMFileTransferView view;
    private FileTransferBinder binder;
    private MessageActions actions;

    /**
     * The store serves all the lookups in bindContent, and the actions are passed on to the binder
     * built in createContentView.
     */
    public FileTransferViewHolder(Activity activity, boolean main, DataStore dataStore, MessageActions actions) {
        super(activity, main);
        this.store = dataStore;
        this.actions = actions;
    }

    @Override
    public boolean isWideBubble() {
        return true;
    }

    @Override
    public boolean hidesDateTime() {
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // The binder wraps this same view, so anything done through binder.view changes what
        // getStatusIcon, getBodyViews and clear see.
        view = new BBMFileTransferView(inflater.getContext());
        binder = new FileTransferBinder(getActivity(), store, actions, view);
        return view;
    }

    @Override
    public ImageView getStatusIcon() {
        // Only valid after createContentView has set the view.
        return view.getMessageStatus();
    }

    @Override
    public void bindContent(MessageItem messageItem) {
        Message2 message = messageItem.message;
        // The transfer is fetched before branching because isTiff is derived from it, but only the
        // TIFF branch reads its fields.
        FileTransfer transfer = store.getFileTransfer(message.fileTransferId);

        boolean isTiff = ImageUtil.isTiffImage(transfer);

        this.message = messageItem.message;

        // Index 0 of getBodyViews is the message body, so clearing it keeps text from an earlier
        // bind when a branch sets no body.
        getBodyViews().get(0).setText("");
        TextView fileSize = view.getFileSize();
        // The binder reads the message from this field, so it must be set before any show or set
        // call below.
        binder.message = messageItem.message;
        // An entry id takes precedence over both the TIFF case and the shared-URL case.
        if (!TextUtils.isEmpty(binder.message.fileTransferEntryId)) {
            FileTransferEntry entry = binder.store.findFileTransferEntry(binder.message.fileTransferEntryId);
            String fileName = FileTransferBinder.getFileName(entry);
            // The size line first shows the entry description, and the show calls below may
            // replace it.
            fileSize.setText(entry.description);
            binder.setFileName(fileName);
            binder.view.getFileExtension().setText(FileUtils.getExtension(fileName));
            // A failed message is checked before the entry status, so it shows the accepted layout
            // whatever the status is.
            if (binder.message.state == Message2.MessageState.Failed) {
                // The long sizes are narrowed to int for the binder calls.
                binder.showAccepted(entry.description, (int) entry.totalSize);
                MessageViewHelper.applyTextStyle(binder.message, binder.view.getFileSize(), messageItem.textStyle,
                        messageItem.textScale.get().floatValue());
            } else if (entry.status == FileTransferEntry.Status.Request) {
                // In the Request state an outgoing message shows the pending layout. An incoming
                // one hides the progress bar, puts the description in the body and sets a status
                // string on the size line.
                if (binder.message.outgoing) {
                    binder.showPending(entry.description, (int) entry.totalSize);
                } else {
                    String description = entry.description;
                    binder.view.getFileSize().setVisibility(View.VISIBLE);
                    binder.view.getFileSize()
                            .setText(binder.activity.getString(R.string.filetransfer_status_waitingforrecipienttoaccept));
                    binder.view.getProgressBar().setVisibility(View.GONE);
                    binder.setButtonsVisibility(View.GONE, View.VISIBLE);
                    binder.setMessageBody(description);
                }
            } else if (entry.status == FileTransferEntry.Status.Progressing) {
                binder.showProgress(entry.description, binder.message.outgoing, (int) entry.transferred, (int) entry.totalSize);
            } else if (entry.status == FileTransferEntry.Status.Aborted) {
                // Partial progress is drawn only when a total size is known, e.g. 0 skips it, but
                // the error text is shown in both cases.
                if (entry.totalSize > 0L) {
                    binder.showPartialProgress(entry);
                    binder.showError(entry.description, TransferErrorUtil.getErrorText(binder.activity, entry));
                } else {
                    binder.showError(entry.description, TransferErrorUtil.getErrorText(binder.activity, entry));
                }
            } else if (entry.status == FileTransferEntry.Status.Done) {
                // A status other than these four leaves the view as the code above set it.
                binder.showFinished(entry.description, (int) entry.totalSize);
            }
            // The click and long-click handlers go on the root container, and only this branch
            // attaches both.
            binder.view.getRootContainer().setOnClickListener(binder.fileClickListener);
            binder.view.getRootContainer().setOnLongClickListener(binder.longClickListener);
        } else if (isTiff) {
            String name;
            // With an empty name the file name comes from the path, e.g. "/sdcard/scan.tif" gives
            // "scan.tif".
            if (!TextUtils.isEmpty(transfer.name)) {
                name = transfer.name;
            } else {
                name = new File(transfer.path).getName();
            }
            binder.setFileName(name);
            binder.view.getFileExtension().setText(FileUtils.getExtension(name));
            // RequestHigherQuality and RequestSend both show as pending. For any other status a
            // non-null error wins over the status itself.
            if (transfer.status != FileTransfer.Status.RequestHigherQuality && transfer.status != FileTransfer.Status.RequestSend) {
                if (transfer.error != null) {
                    binder.showError(transfer.description, TransferErrorUtil.getErrorText(binder.activity, transfer));
                } else if (transfer.status == FileTransfer.Status.Idle) {
                    // An idle transfer shows as finished when outgoing and as accepted when
                    // incoming.
                    if (binder.message.outgoing) {
                        binder.showFinished(transfer.description, (int) transfer.totalSize);
                    } else {
                        binder.showAccepted(transfer.description, (int) transfer.totalSize);
                    }
                } else if (transfer.status == FileTransfer.Status.Progressing) {
                    binder.showProgress(transfer.description, binder.message.outgoing, (int) transfer.transferred,
                            (int) transfer.totalSize);
                } else {
                    // An unrecognised status only logs, so the bubble keeps whatever it showed
                    // before.
                    AppLogger.logDebug("Unknown status!");
                }
            } else {
                binder.showPending(transfer.description, (int) transfer.totalSize);
            }
            // The TIFF branch sets only a click handler and no long-click handler.
            binder.view.getRootContainer().setOnClickListener(binder.pictureClickListener);
        } else if (!TextUtils.isEmpty(binder.message.messageContextId)) {
            Message2 contextMessage = messageItem.message;
            if (contextMessage.contextState != TriState.YES) {
                AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
            } else {
                // Shared URL: the message context holds the link details as JSON
                MessageContext messageContext = binder.store.getMessageContext(contextMessage.messageContextId);
                // The raw context data is turned into a string and parsed by Gson into the link's
                // caption, size, URL and file name.
                SharedUrlJson json = new Gson().fromJson(messageContext.rawData.toString(), SharedUrlJson.class);
                binder.setMessageBody(json.caption);
                long size = json.size;
                String url = json.url;
                String filename = json.filename;
                binder.url = url;
                binder.setFileName(filename);
                binder.view.getFileExtension().setText(FileUtils.getExtension(filename));
                if (binder.view.getFileSize() != null) {
                    binder.view.getFileSize().setVisibility(View.VISIBLE);
                    // A negative size blanks the line, e.g. -1 gives "", while 2048 is formatted
                    // by FileUtils.
                    if (size >= 0L) {
                        binder.view.getFileSize().setText(FileUtils.formatFileSize(binder.activity, size));
                    } else {
                        binder.view.getFileSize().setText("");
                    }
                }
                // A shared link has no transfer to control, so the buttons, cancel and progress
                // bar are all hidden.
                binder.view.getButtonContainer().setVisibility(View.GONE);
                binder.view.getCancel().setVisibility(View.GONE);
                binder.view.getProgressBar().setVisibility(View.GONE);
                binder.setButtonsVisibility(View.GONE, View.GONE);
                // Here the handlers are set on the whole view rather than on the root container.
                binder.view.setOnClickListener(binder.sharedUrlClickListener);
                binder.view.setOnLongClickListener(binder.longClickListener);
            }
        }

        // The listeners are rebuilt on every bind with the current message, so a recycled holder
        // never acts on an earlier message.
        binder.view.getAccept().setOnClickListener(new AcceptActionClickListener(binder, this.message));
        binder.view.getDecline().setOnClickListener(new FileTransferDeclineListener(binder, this.message));
        binder.view.getCancel().setOnClickListener(new FileTransferCancelListener(binder, this.message));
    }

    @Override
    public List<View> getViews() {
        return Collections.<View> singletonList(view);
    }

    @Override
    public void clear() {
        // Only the extension, name, size and progress are reset; the body and the date are left as
        // they are.
        view.getFileExtension().setText(null);
        view.getFileName().setText(null);
        view.getFileSize().setText(null);
        view.getProgressBar().setProgress(0);
    }

    @Override
    public TextView getDateView() {
        return view.getMessageDate();
    }

    @Override
    public List<TextView> getBodyViews() {
        // A new list is built on each call, and the order matters because bindContent clears index
        // 0 as the message body.
        List<TextView> views = new ArrayList<>();

        views.add(view.getMessageBody());
        views.add(view.getFileExtension());
        views.add(view.getFileName());
        views.add(view.getFileSize());
        views.add(view.getMessageDate());

        return views;
    }
}
