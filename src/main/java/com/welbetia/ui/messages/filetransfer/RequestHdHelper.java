package com.welbetia.ui.messages.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.messages.view.BBMRequestHdView;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.FileTransfer.RequestStatus;
import com.welbetia.model.FileTransfer.TransferPhase;
import com.welbetia.model.Message2;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.activities.ImageViewerActivity;
import com.welbetia.ui.messages.MessageAdapter;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;

/**
 * This class is responsible for binding the hd request data to the view for
 * both sent and received messages.
 */
public final class RequestHdHelper {

    public Context context;
    public BBMRequestHdView view;

    public ImageRecycler transferHelper;

    DataStore conversations;
    MessageAdapter.MessageActions listener;
    public Message2 message;
    AlertDialog dialog;

    public boolean isTiff;
    /** The same loader under the name the new bubble uses. */
    public final ImageRecycler imageLoader;
    /** No thumbnail to load: a generic picture icon is shown. */
    public boolean showPlaceholder;

    public RequestHdHelper(final Activity c, final DataStore ds, final ImageRecycler th, final MessageAdapter.MessageActions ma, final BBMRequestHdView view) {
        context = c;
        conversations = ds;
        transferHelper = th;
        imageLoader = th;
        listener = ma;
        this.view = view;
    }

    /* Shows or hides the progress bar. */
    public final void setProgressVisible(final boolean visible) {
        // INVISIBLE keeps the bar's space, so the text does not shift when progress toggles.
        view.getProgressBar().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // The text is held to one line ending in an ellipsis only while progress shows; otherwise
        // it may wrap.
        view.getTextMessageFile().setSingleLine(visible);
        view.getTextMessageFile().setEllipsize(visible ? TextUtils.TruncateAt.END : null);
    }

    /**
     * When the whole view is clicked, opens the picture in the image viewer.
     */
    public final View.OnClickListener requestClickListener = new View.OnClickListener() {
        public final void onClick(final View v) {
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    if (TextUtils.isEmpty(message.appointmentId) && TextUtils.isEmpty(message.fileTransferId)) {
                        return true;
                    }

                    // Log the picture transfer event.
                    UiLogger.logGestureEvent("PictureTransfer Clicked", MessageAdapter.class);

                    // Only the file transfer id is used to open the picture.
                    if (TextUtils.isEmpty(message.fileTransferId)) {
                        return true;
                    }

                    FileTransfer transfer = conversations.getFileTransfer(message.fileTransferId);

                    if (transfer.exists == TriState.MAYBE) {
                        // wait for the transfer to be updated
                        return false;
                    }

                    if (transfer.path == null || transfer.path.isEmpty()) {
                        // No local file yet, so there is nothing to open
                        return true;
                    }

                    // Stored in the public field as a side effect of the tap.
                    isTiff = ImageUtil.isTiffFile(transfer.path);

                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    intent.putExtra("extra_image_path", transfer.path);
                    intent.putExtra("extra_mime_type", isTiff ? "image/tiff" : transfer.mimeType);
                    intent.putExtra("extra_suggested_filename", transfer.suggestedFilename);
                    context.startActivity(intent);

                    return true;
                }
            });
        }
    };

    /**
     * Opens a contextual menu when the user long clicks on a file transfer.
     */
    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        public final boolean onLongClick(View v) {
            // Open a context menu to provide additional options to the user
            if (!ViewCompat.isAttachedToWindow(v)) {
                // Returning false leaves the long click unconsumed.
                return false;
            }

            ((Activity) context).openContextMenu(v);
            return true;
        }
    };

    /**
     * Returns the text resource for request mechanism if a relevant request
     * text should be displayed to the user.
     */
    public static int getStatusTextRes(final FileTransfer transfer) {
        // Order matters: a progressing transfer shows the progress text whatever its request
        // status.
        if (transfer.phase == TransferPhase.Progressing) {
            return R.string.new_filetransfer_status_picturetransferprogressing;
        }
        else if (transfer.requestStatus == RequestStatus.Unspecified) {
            // 0 means no text should be shown; callers must check for it before using it as a
            // resource.
            return transfer.requestSent ? R.string.new_filetransfer_status_requesthigherqualitysent : 0;
        }
        else if (transfer.requestStatus == RequestStatus.Declined) {
            return R.string.new_filetransfer_status_requesthigherqualitypicturedenied;
        }
        else if (transfer.requestStatus == RequestStatus.LocalCancel || transfer.requestStatus == RequestStatus.RemoteCancel) {
            return R.string.new_filetransfer_status_requesthigherqualitypicturecanceled;
        }
        else if (transfer.requestStatus == RequestStatus.Timeout) {
            return R.string.new_filetransfer_status_picturetransferhastimedout;
        }

        // Any request status not matched above is reported as an error.
        return R.string.new_filetransfer_status_picturetransferencounteredanerror;
    }

    /** The names the new bubble uses for the members above. */
    public final View.OnClickListener clickListener = requestClickListener;
}
