package com.welbetia.ui.messages.filetransfer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.messages.view.BBMFileTransferView;
import com.welbetia.model.Appointment;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.FileTransferEntry;
import com.welbetia.model.Message2;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.activities.AudioPlayerActivity;
import com.welbetia.ui.activities.ImageViewerActivity;
import com.welbetia.ui.messages.MessageAdapter;
import com.welbetia.util.FileUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.google.common.io.Files;

import java.io.File;

/**
 * This class is responsible for binding the FileTransfer data to the view for
 * both sent and received messages.
 */
public final class FileTransferBinder {

    /**
     * The click listeners read this field when tapped, so a pending tap still opens the message it
     * was made on.
     */
    public Message2 message;

    public Context context;
    public DataStore conversations;
    /** The same activity and store under the names the new bubbles use. */
    public final Activity activity;
    public final DataStore store;

    /**
     * The view that this class is binding to.
     */
    public BBMFileTransferView view;

    /**
     * Receives accept, decline and cancel from the listener classes in this package, which read it
     * directly.
     */
    MessageAdapter.MessageActions listener;

    /** Related file object, if one has been copied to the playback dir. */
    File file;

    /** Mime type based on the file extension of the file being opened. */
    String mimeType;

    /** The url of the link associated with this file transfer (if any) */
    public String url;

    public FileTransferBinder(final Activity c, final DataStore ds, final MessageAdapter.MessageActions ma, final BBMFileTransferView v) {
        context = c;
        activity = c;
        conversations = ds;
        store = ds;
        listener = ma;
        view = v;
    }

    /**
     * Opens the transferred file, either in the audio player or in an
     * external viewer.
     */
    public final View.OnClickListener openFileListener = new View.OnClickListener() {

        // The work runs as a task; run returns false while the transfer state is still unknown.
        public final void onClick(final View v) {
            final Message2 message = FileTransferBinder.this.message;
            TaskRunner.run(new Task2() {

                @Override
                public final boolean run() throws TaskException {
                    // With neither id set there is nothing to open; the lookup below uses the
                    // appointment id, else the file transfer id.
                    if (TextUtils.isEmpty(message.appointmentId) && TextUtils.isEmpty(message.fileTransferId)) {
                        return true;
                    }

                    UiLogger.logGestureEvent("FileTransfer Clicked", MessageAdapter.class);

                    Appointment transfer = conversations.getAppointment(TextUtils.isEmpty(message.appointmentId) ? message.fileTransferId : message.appointmentId);
                    if (transfer.exists == TriState.MAYBE) {
                        // wait for the transfer to be updated
                        return false;
                    }

                    // TIFF files are never opened by this listener; the tap ends here.
                    if (ImageUtil.isTiffFile(transfer.path)) {
                        return true;
                    }

                    // Sets file and mimeType, which every branch below relies on.
                    copyToPlayback(transfer);

                    if (mimeType == null || mimeType.isEmpty()) {
                        UiLogger.logDebug("mime type is NULL or empty");
                        UiUtils.showToast(context, context.getResources().getString(R.string.filetransfer_status_nohandlerforfiletype), Toast.LENGTH_SHORT);
                    }
                    else {
                        // The file uri goes only to this app's own activity; other apps get a
                        // content uri below.
                        if (StorageUtil.isAudio(transfer)) {
                            Intent i = new Intent(context, AudioPlayerActivity.class);
                            i.setDataAndType(Uri.fromFile(file), mimeType);
                            context.startActivity(i);
                        }
                        else if ("text/x-vcalendar".equals(mimeType)) {
                            // vCalendar files get a not-supported toast instead of being opened.
                            UiUtils.showToast(context, context.getString(R.string.filetransfer_status_file_note_supported));
                        }
                        else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            // Share the file through the FileProvider.
                            Uri uri = null;
                            try {
                                // getUriForFile throws for a file outside the provider's
                                // configured paths; the uri then stays null.
                                uri = FileProvider.getUriForFile(context, "com.welbetia.fileprovider", file);
                            } catch (Exception e) {
                                UiLogger.logError(e, "Unable to fetch uri for file " + file + ", unable to start view action");
                            }

                            // Without a uri nothing is started and no toast is shown; only the log
                            // entry remains.
                            if (uri != null) {
                                intent.setDataAndType(uri, mimeType);
                                // Lets the receiving app read the content uri; setFlags replaces
                                // any flags set earlier.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    UiUtils.showToast(context, context.getResources().getString(R.string.filetransfer_status_nohandlerforfiletype),
                                            Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }

                    return true;
                }
            });
        }
    };

    /**
     * Opens the transferred picture in the image viewer.
     */
    public final View.OnClickListener openPictureListener = new View.OnClickListener() {

        // Unlike openFileListener, this logs the event before checking the id and looks up only
        // the file transfer id.
        public final void onClick(final View v) {
            final Message2 message = FileTransferBinder.this.message;
            TaskRunner.run(new Task2() {

                @Override
                public final boolean run() throws TaskException {
                    UiLogger.logGestureEvent("PictureTransfer Clicked", MessageAdapter.class);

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

                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    intent.putExtra("extra_image_path", transfer.path);
                    // TIFF files are passed as "image/tiff" whatever mime type the transfer
                    // carries.
                    intent.putExtra("extra_mime_type", ImageUtil.isTiffFile(transfer.path) ? "image/tiff" : transfer.mimeType);
                    intent.putExtra("extra_suggested_filename", transfer.suggestedFilename);
                    context.startActivity(intent);

                    return true;
                }
            });
        }
    };

    /**
     * Allows the user to open the link stored in {@code #url}.
     */
    public final View.OnClickListener openLinkListener = new View.OnClickListener() {
        public final void onClick(View v) {
            // Uses the view's own context rather than the binder's. An empty url opens nothing.
            if (v.getContext() != null && !TextUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                v.getContext().startActivity(intent);
            }
        }
    };

    /**
     * Opens a contextual menu when the user long clicks on a file transfer.
     */
    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        // context is assigned an Activity in the constructor, so the cast below holds unless the
        // public field is replaced.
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

    /* Returns the original file name, or the name of the local file if there is none. */
    public static String getDisplayName(Appointment t) {
        // Example: an empty name with path ".../abc123" gives "abc123"; a non-empty name is
        // returned unchanged.
        return t.name.isEmpty() ? new File(t.path).getName() : t.name;
    }

    /* Bind the title to the view. */
    public final void setFileName(final String fileName) {
        // Middle ellipsis keeps both the start of the name and its extension visible.
        view.getFileName().setEllipsize(TextUtils.TruncateAt.MIDDLE);
        view.getFileName().setSingleLine();
        view.getFileName().setText(fileName);
    }

    /**
     * Copies the file under its display name into the playback dir, so that it
     * carries the real file extension, and looks up the mime type from it.
     */
    public final void copyToPlayback(Appointment t) {
        // Guava returns "" for a name without a dot, e.g. "report.pdf" gives "pdf" and "notes"
        // gives "".
        String ext = Files.getFileExtension(getDisplayName(t));
        this.file = null;
        this.mimeType = null;

        File file = new File(t.path);
        // With no local file there is nothing to copy and no type to look up.
        if (!file.exists()) {
            return;
        }

        // Copy only when the extensions differ, e.g. local ".../a1b2" against display "report.pdf"
        // compares "" with "pdf"; a local ".pdf" file is used in place.
        if (!Files.getFileExtension(file.getAbsolutePath()).equals(ext)) {

            String name = getDisplayName(t);

            File dir = new File(context.getFilesDir() + "/tmp/playback");
            dir.mkdirs();

            // The playback dir keeps only the latest copy. Only plain files are removed;
            // File.delete does not remove a non-empty subdirectory.
            clearDirectory(dir);

            // getName drops any directory part of the display name, e.g. "x/report.pdf" becomes
            // "report.pdf".
            File newFile = new File(dir, new File(name).getName());

            try {
                // The canonical check keeps the copy directly inside the playback dir. A name like
                // ".." resolves elsewhere, is not copied, and the original file stays in use.
                if (newFile.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) {
                    FileUtils.copyFile(file, newFile);
                    file = newFile;
                    // The copy is made readable by all, not only by the owner.
                    newFile.setReadable(true, false);
                }
            }
            catch (Exception e) {
                // When the copy fails, the original local file stays selected.
                UiLogger.logError(e);
            }
        }

        // The local variable shadows the field; the field is set only once the final file is
        // chosen.
        this.file = file;

        // With no extension, no mime type is looked up.
        if (!ext.isEmpty()) {
            this.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
    }

    /**
     * Deletes all of the files in the specified directory.
     *
     * @param dir
     *            The directory to delete all files from.
     */
    private static void clearDirectory(File dir) {
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    /* Shows the button container and hides the cancel button. */
    public final void showAccepted(final String filename, final int size) {
        // A size of zero or less hides the size text.
        updateFileSize(size);
        setButtonsVisibility(View.VISIBLE, View.GONE);
        view.getProgressBar().setVisibility(View.GONE);
        setMessageBody(filename);
    }

    /* Hides the button container and shows the cancel button. */
    public final void showPending(final String filename, final int size) {
        updateFileSize(size);
        setButtonsVisibility(View.GONE, View.VISIBLE);
        view.getProgressBar().setVisibility(View.GONE);
        setMessageBody(filename);
    }

    /* Hides the button container and the cancel button. */
    public final void showFinished(final String filename, final int size) {
        updateFileSize(size);
        setButtonsVisibility(View.GONE, View.GONE);
        view.getProgressBar().setVisibility(View.GONE);
        setMessageBody(filename);
    }

    /* Shows the given size text and hides the progress bar and all buttons. */
    public final void showCompleted(final String filename, final String size) {
        // The size arrives as ready text and is shown even when empty.
        view.getFileSize().setVisibility(View.VISIBLE);
        view.getFileSize().setText(size);
        view.getProgressBar().setVisibility(View.GONE);
        setButtonsVisibility(View.GONE, View.GONE);
        setMessageBody(filename);
    }

    /* Shows the progress of a running transfer. */
    public final void showProgress(final String filename, final boolean receiving, final int chunkBytes, final int totalBytes) {
        view.getFileSize().setVisibility(View.VISIBLE);
        view.getProgressBar().setVisibility(View.VISIBLE);
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max.
        view.getProgressBar().setMax(totalBytes);
        view.getProgressBar().setProgress(chunkBytes);
        String statusTxt = receiving ? context.getString(R.string.file_transfer_status_receiving) : context
                .getString(R.string.file_transfer_status_sending);
        // The text is the status string, a space, then the current and total sizes separated by "
        // / ".
        view.getFileSize().setText(
                statusTxt + " " + FileUtils.formatFileSize(context, chunkBytes) + " / " + FileUtils.formatFileSize(context, totalBytes));
        setButtonsVisibility(View.GONE, View.VISIBLE);
        setMessageBody(filename);
    }

    /* Sets the file size and makes the view visible. */
    private void updateFileSize(final int size) {
        if (size > 0) {
            view.getFileSize().setVisibility(View.VISIBLE);
            view.getFileSize().setText(FileUtils.formatFileSize(context, size));
        }
        else {
            // Hide the view rather than showing an empty size.
            view.getFileSize().setVisibility(View.GONE);
        }
    }

    /**
     * Shows the given text as the message body, or hides the body when the
     * text is empty.
     */
    public final void setMessageBody(String filename) {
        if (TextUtils.isEmpty(filename)) {
            view.getMessageBody().setVisibility(View.GONE);
        }
        else {
            view.getMessageBody().setText(filename);
            view.getMessageBody().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the visibility of the buttons and rounds the title corners to
     * match.
     */
    public final void setButtonsVisibility(int buttonContainerVisibility, int cancelVisibility) {
        view.getButtonContainer().setVisibility(buttonContainerVisibility);
        view.getCancel().setVisibility(cancelVisibility);

        // Only when both are GONE are the divider hidden and all corners rounded; INVISIBLE counts
        // as shown.
        if (cancelVisibility == View.GONE && buttonContainerVisibility == View.GONE) {
            view.getButtonDivider().setVisibility(View.GONE);

            // No buttons below the title, so round all four corners
            view.getTitleContainer().setBackgroundResource(R.drawable.background_round_corner_8dp);
        }
        else {
            view.getButtonDivider().setVisibility(View.VISIBLE);

            // Buttons are shown below the title, so only round the top corners
            view.getTitleContainer().setBackgroundResource(R.drawable.background_round_corner_8dp_top);
        }
    }

    /** The names the new file bubble uses for the listeners and setters above. */
    public final View.OnClickListener fileClickListener = openFileListener;
    public final View.OnClickListener pictureClickListener = openPictureListener;
    public final View.OnClickListener sharedUrlClickListener = openLinkListener;

    /** A failed transfer: the error instead of the size, no buttons. */
    public final void showError(final String filename, final String errorText) {
        view.getFileSize().setVisibility(View.VISIBLE);
        view.getFileSize().setText(errorText);
        setButtonsVisibility(View.GONE, View.GONE);
        setMessageBody(filename);
    }

    /** How far a transfer got before it stopped. */
    public final void showPartialProgress(final FileTransferEntry entry) {
        view.getProgressBar().setVisibility(View.VISIBLE);
        view.getProgressBar().setMax((int) entry.totalSize);
        view.getProgressBar().setProgress((int) entry.transferred);
    }

    /** The appointment (a calendar file) the appointment bubble shows. */
    Appointment appointment;

    public final void bindAppointment(final Appointment appointment) {
        this.appointment = appointment;
    }

    /**
     * Opens the bound appointment's calendar file in the calendar app, through the same playback
     * copy and file provider as other files.
     */
    public final View.OnClickListener openCalendarListener = new View.OnClickListener() {
        public final void onClick(final View v) {
            if (appointment == null || TextUtils.isEmpty(appointment.path)) {
                return;
            }
            copyToPlayback(appointment);
            if (file == null) {
                return;
            }
            try {
                Uri uri = FileProvider.getUriForFile(context, "com.welbetia.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "text/x-vcalendar");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                UiUtils.showToast(context, context.getResources().getString(R.string.filetransfer_status_nohandlerforfiletype),
                        Toast.LENGTH_SHORT);
            } catch (Exception e) {
                UiLogger.logError(e, "Unable to open the appointment " + file);
            }
        }
    };

    /** The name of an entry's file as the core sent it, else the last part of its path. */
    public static String getFileName(final FileTransferEntry entry) {
        final String name = entry.getJson().optString("fileName");
        return !name.isEmpty() ? name : new File(entry.getJson().optString("path")).getName();
    }
}
