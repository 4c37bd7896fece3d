/*
 * Prepares a transfer's stored file for viewing and passes it either to an image loader for a chat
 * bubble or to an external viewer through a content URI. preparePlayback fills the shared
 * playbackFile and mimeType fields, and bindImage and the click task read them right after calling
 * it, so each read must follow its own call on the same instance. bindImage records the message,
 * attachClickListener captures it, and a later click writes it back before the shared listener
 * runs its work as a TaskRunner task. When the stored path's extension differs from the transfer
 * name's, a renamed copy in a per-path cache directory is used instead.
 */
package com.welbetia.ui.messages.filetransfer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.FileTransfer;
import com.zennonix.app.AppLogger;
import com.welbetia.messages.viewholders.group.VideoChatViewHolder;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskRunner;
import com.welbetia.async.TaskException;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.FileUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.MediaRetrieverHelper;
import com.welbetia.util.TriState;
import com.welbetia.util.ImageLoadTask;
import com.welbetia.util.image.ImageLoader;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Opens a file transfer in an external viewer and binds its image. One instance holds the state of
 * the last prepared transfer in its fields; a bubble's click listener opens the message bound last
 * before the listener was attached to it.
 */
public final class FileTransferOpener {
    /**
     * Null when the stored file is missing, when the name has no extension, or when MimeTypeMap
     * knows no type for it.
     */
    String mimeType;
    Context context;
    /**
     * Either the stored file itself or its renamed copy; null only when the stored file does not
     * exist.
     */
    File playbackFile;
    /**
     * Overwritten by every bindImage call and every click, and read by clickListener when a click
     * arrives.
     */
    Message2 message;
    DataStore transferManager;

    public FileTransferOpener(Activity activity, DataStore transferManager) {
        this.context = activity;
        this.transferManager = transferManager;
    }

    /**
     * Uses the transfer's name unless it is empty; then it takes the last segment of the stored
     * path, so an empty name with path "dir/abc.bin" gives "abc.bin".
     */
    private static String getFileName(FileTransfer filetransferInfo) {
        if (filetransferInfo.fileName.isEmpty()) {
            return new File(filetransferInfo.path).getName();
        }
        return filetransferInfo.fileName;
    }

    /**
     * Sets playbackFile and mimeType. If the stored file does not exist, both fields are null.
     * mimeType is also null when mimeExt is empty.
     */
    final void preparePlayback(FileTransfer filetransferInfo) {
        this.playbackFile = null;
        this.mimeType = null;
        File fileToPlay;
        // Guava returns an empty string when the name has no dot, so "report.pdf" gives "pdf" and
        // "report" gives "".
        String mimeExt = Files.getFileExtension(getFileName(filetransferInfo));
        File file = new File(filetransferInfo.path);
        if (file.exists()) {
            // For a stored path "dir/123" and name "photo.jpg", "" differs from "jpg", so a copy
            // is made.
            if (!Files.getFileExtension(file.getAbsolutePath()).equals(mimeExt)) {
                // Copy the stored file under its transfer name so that it carries the expected extension
                File removeableCache = new File(this.context.getFilesDir() + "/tmp/playback/"
                        + Integer.toHexString(filetransferInfo.path.hashCode()));
                // The directory is named by the hex hash of the path, so repeated calls for one
                // path reuse it; it must exist before clearDirectory, since listFiles returns null
                // for a missing directory.
                removeableCache.mkdirs();
                // Each transfer's directory holds at most its latest playback copy, so any earlier
                // copies of that transfer are deleted first.
                clearDirectory(removeableCache);
                // getName keeps only the last segment of the transfer name, so any directory parts
                // in it are dropped.
                fileToPlay = new File(removeableCache, new File(getFileName(filetransferInfo)).getName());
                try {
                    // The canonical check requires the resolved copy to sit directly inside the
                    // cache directory; if not, the thrown IOException is handled by the fallback
                    // below.
                    File parent = fileToPlay.getCanonicalFile().getParentFile();
                    if (parent == null || !parent.equals(removeableCache.getCanonicalFile())) {
                        throw new IOException("Playback file is outside " + removeableCache);
                    }
                    // setReadable(true, false) grants read to everyone, not only the owner; if
                    // that fails, the error is logged and the copy is still used.
                    FileUtils.copyFile(file, fileToPlay);
                    try {
                        fileToPlay.setReadable(true, false);
                    } catch (Exception e) {
                        AppLogger.logError(e);
                    }
                } catch (Exception e) {
                    // Any failure in the check or the copy falls back to the stored file, so
                    // playbackFile stays non-null but may keep the mismatched extension.
                    fileToPlay = file;
                    AppLogger.logError(e);
                }
            } else {
                fileToPlay = file;
            }
            this.playbackFile = fileToPlay;
            if (!mimeExt.isEmpty()) {
                this.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeExt);
            }
        }
    }

    /**
     * Deletes only the directory's direct entries and depends on the caller having created it
     * first.
     */
    private static void clearDirectory(File removeableCache) {
        for (File delete : removeableCache.listFiles()) {
            delete.delete();
        }
    }

    /**
     * Builds the request from the builder's fields; url, placeholder and options keep the
     * builder's defaults.
     */
    public final void bindImage(Message2 message, ObservingImageView imageView, ImageLoader imageLoader, FileTransfer filetransferInfo, VideoChatViewHolder.ImageSizeListener imageSizeListener) {
        this.message = message;
        preparePlayback(filetransferInfo);
        // With no file to show, the view is cleared and the size listener is not notified.
        if (this.playbackFile == null || !this.playbackFile.exists()) {
            imageView.setImageDrawable(null);
            return;
        }
        ImageLoader.Request.Builder requestBuilder = new ImageLoader.Request.Builder<>();
        requestBuilder.imageView = imageView;
        requestBuilder.path = this.playbackFile.getPath();
        requestBuilder.listener = imageSizeListener;
        ImageLoader.Request request = new ImageLoader.Request<>(requestBuilder.imageView, requestBuilder.url, requestBuilder.path,
                requestBuilder.placeholder, requestBuilder.options, requestBuilder.listener);
        if (request.imageView != null) {
            // A cached bitmap is used at once, and the listener is notified before the view is
            // set.
            if (MediaRetrieverHelper.isValidPath(request.path)) {
                com.welbetia.model.AvatarContent cached = imageLoader.cache.get(request.path);
                Bitmap bitmap = cached == null ? null : cached.getDrawable().getBitmap();
                if (bitmap != null) {
                    ImageLoader.notifyListener(request.listener, request.imageView.getContext(), bitmap);
                    request.imageView.setImageBitmap(bitmap);
                } else {
                    // Not cached yet: load it in the background
                    WeakReference reference = new WeakReference<>(request.imageView);
                    imageLoader.loadTask = new ImageLoadTask(request.imageView.getContext(),
                            new ImageLoader.ImageLoadCallback(imageLoader, reference, request));
                    imageLoader.loadTask.execute(new String[]{request.path});
                }
            } else {
                // For a path MediaRetrieverHelper rejects, the listener gets a null bitmap and the
                // view is left as it was.
                ImageLoader.notifyListener(request.listener, request.imageView.getContext(), null);
            }
        }
    }

    public final void attachClickListener(View chatBubble) {
        // Captures the message bound just before, so call this after bindImage for the same
        // message; the click writes it back because the opener may have bound another message
        // since.
        final Message2 message = this.message;
        chatBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FileTransferOpener.this.message = message;
                clickListener.onClick(view);
            }
        });
    }

    /**
     * Reads the shared message when clicked; the task returns false only when the transfer's
     * existence is still MAYBE, and true in every other case.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view) {
            final Message2 message = FileTransferOpener.this.message;
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    // Lookup uses only fileTransferId, though either id being set lets the click
                    // go on.
                    if (TextUtils.isEmpty(message.fileTransferId) && TextUtils.isEmpty(message.contentId)) {
                        return true;
                    }
                    AppLogger.logGestureEvent("FileTransfer Clicked", FileTransferOpener.class);
                    FileTransfer filetransferInfo = FileTransferOpener.this.transferManager.getFileTransfer(message.fileTransferId);
                    if (filetransferInfo.exists == TriState.MAYBE) {
                        return false;
                    }
                    // TIFF files end the click with no viewer and no toast.
                    if (ImageUtil.isTiffFile(filetransferInfo.path)) {
                        return true;
                    }
                    FileTransferOpener.this.preparePlayback(filetransferInfo);
                    if (FileTransferOpener.this.mimeType == null || FileTransferOpener.this.mimeType.isEmpty()) {
                        AppLogger.logDebug("mime type is NULL or empty");
                        UiUtils.showToast(FileTransferOpener.this.context, FileTransferOpener.this.context.getResources().getString(R.string.filetransfer_status_nohandlerforfiletype), 0);
                        return true;
                    }
                    // The fields are copied into locals right after preparePlayback, since later
                    // binds rewrite them.
                    Context c = FileTransferOpener.this.context;
                    File file = FileTransferOpener.this.playbackFile;
                    String mimeType = FileTransferOpener.this.mimeType;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = null;
                    try {
                        // The authority must match the FileProvider declared for the app; a file
                        // outside its configured roots makes getUriForFile throw, which is logged
                        // and ends the click.
                        uri = FileProvider.getUriForFile(c, "com.welbetia.fileprovider", file);
                    } catch (Exception e) {
                        AppLogger.logError(e, "Unable to fetch uri for file " + file + ", unable to start view action");
                    }
                    if (uri == null) {
                        return true;
                    }
                    intent.setDataAndType(uri, mimeType);
                    // It lets the receiving app read the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        c.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e2) {
                        // No installed app handles the type, so the same toast as for a missing
                        // MIME type is shown.
                        UiUtils.showToast(c, c.getResources().getString(R.string.filetransfer_status_nohandlerforfiletype), 0);
                        return true;
                    }
                }
            });
        }
    };
}
