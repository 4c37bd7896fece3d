package com.welbetia.ui.messages.filetransfer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.model.Appointment;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.activities.AudioPlayerActivity;
import com.welbetia.ui.messages.MessageAdapter;
import com.welbetia.util.FileUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;
import com.google.common.io.Files;

import java.io.File;

/**
 * This class is responsible for binding the FileTransfer data to the view for
 * both sent and received messages.
 */
public final class FileTransferBinder2 {

    /**
     * Set by bindMessage and by each bound view's click, and read when a click starts its task.
     */
    Message2 message;

    public Context context;
    DataStore conversations;

    public ImageRecycler listener;

    /** Related file object, if one has been copied to the playback dir. */
    public File file;

    /** Mime type based on the file extension of the file being opened. */
    String mimeType;

    public FileTransferBinder2(final Activity c, final DataStore ds, final ImageRecycler th) {
        context = c;
        conversations = ds;
        listener = th;
    }

    /**
     * Each view gets its own listener, which sets the message it was bound with before the shared
     * listener runs.
     */
    public final void bindMessage(View v, final Message2 message) {
        this.message = message;
        v.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                FileTransferBinder2.this.message = message;
                clickListener.onClick(view);
            }
        });

    }

    final View.OnClickListener clickListener = new View.OnClickListener() {

        public final void onClick(View v) {
            final Message2 message = FileTransferBinder2.this.message;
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

                    // TIFF files are never opened here; the tap ends.
                    if (ImageUtil.isTiffFile(transfer.path)) {
                        return true;
                    }

                    // Sets file and mimeType, which every branch below relies on.
                    prepareFile(transfer);

                    if (mimeType == null || mimeType.isEmpty()) {
                        UiLogger.logDebug("mime type is NULL or empty");
                        UiUtils.showToast(context, context.getResources().getString(R.string.filetransfer_status_nohandlerforfiletype), Toast.LENGTH_SHORT);
                    }
                    else {
                        if (StorageUtil.isAudio(transfer)) {
                            Intent i = new Intent(context, AudioPlayerActivity.class);
                            // The file uri goes only to this app's own activity; other apps get a
                            // content uri below.
                            i.setDataAndType(Uri.fromFile(file), mimeType);
                            context.startActivity(i);
                        }
                        else if ("text/x-vcalendar".equals(mimeType)) {
                            UiUtils.showToast(context, context.getString(R.string.filetransfer_status_file_note_supported));
                        }
                        else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            // Share the file through the FileProvider.
                            Uri uri = null;
                            try {
                                // getUriForFile throws for files outside the provider's configured
                                // paths; the uri then stays null and nothing starts.
                                uri = FileProvider.getUriForFile(context, "com.welbetia.fileprovider", file);
                            } catch (Exception e) {
                                UiLogger.logError(e, "Unable to fetch uri for file " + file + ", unable to start view action");
                            }

                            if (uri != null) {
                                intent.setDataAndType(uri, mimeType);
                                // Grants the receiving app read access; setFlags replaces any
                                // flags set earlier.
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

    /* Returns the original file name, or the name of the local file if there is none. */
    private static String getDisplayName(Appointment t) {
        // Example: an empty name with path ".../abc123" gives "abc123".
        return t.name.isEmpty() ? new File(t.path).getName() : t.name;
    }

    /**
     * Copies the file under its display name into the playback dir, so that it
     * carries the real file extension, and looks up the mime type from it.
     */
    public final void prepareFile(Appointment t) {
        this.file = null;
        this.mimeType = null;
        String ext = Files.getFileExtension(getDisplayName(t));

        File file = new File(t.path);
        if (!file.exists()) {
            return;
        }

        // Example: local ".../a1b2" against display "report.pdf" compares "" with "pdf", so a copy
        // named "report.pdf" is made.
        if (!Files.getFileExtension(file.getAbsolutePath()).equals(ext)) {

            String name = getDisplayName(t);

            File dir = new File(context.getFilesDir() + "/tmp/playback");
            dir.mkdirs();

            // Earlier playback copies are deleted, so the dir holds only the latest.
            clearDirectory(dir);

            File newFile = new File(dir, new File(name).getName());

            try {
                // Keeps the copy directly in the playback dir; a name like ".." fails the check
                // and the original file stays in use.
                if (newFile.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) {
                    FileUtils.copyFile(file, newFile);
                    file = newFile;
                    // The copy is made readable by all, not only by the owner.
                    newFile.setReadable(true, false);
                }
            }
            catch (Exception e) {
                UiLogger.logError(e);
            }
        }

        // The local variable shadows the field; the field is cleared on entry and set again once
        // the final file is chosen.
        this.file = file;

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
}
