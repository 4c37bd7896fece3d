package com.welbetia.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import com.welbetia.model.Appointment;
import com.welbetia.model.FileTransfer;
import com.zennonix.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps files (its storage, pictures, avatars, temporary files), copying shared
 * content into it, saving media to the gallery, and the texts of file transfers.
 */
public final class StorageUtil {

    private static final String TAG = "StorageUtil";

    private StorageUtil() {
    }

    private static File dir(File parent, String name) {
        File dir = name == null ? parent : new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The app's own files directory. */
    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    /** The app's storage: its external files directory, or its files directory without one. */
    public static String getStorageDirectory(Context context) {
        File external = context.getExternalFilesDir(null);
        return dir(external != null ? external : context.getFilesDir(), null).getAbsolutePath();
    }

    public static String getPictureDirectory(Context context) {
        return dir(new File(getStorageDirectory(context)), "pictures").getAbsolutePath();
    }

    public static String getAvatarDirectory(Context context) {
        return dir(new File(getStorageDirectory(context)), "avatars").getAbsolutePath();
    }

    public static String getTempDirectory(Context context) {
        return dir(context.getCacheDir(), "temp").getAbsolutePath();
    }

    /**
     * The local file path of uri: a file: Uri's path, or a copy of the content in the app's
     * temporary directory; null when it can't be read.
     */
    public static String getLocalPath(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment() == null ? "content" : new File(uri.getLastPathSegment()).getName();
        File copy = new File(getTempDirectory(context), System.currentTimeMillis() + "_" + name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(copy);
            StreamUtils.copy(in, out);
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Could not copy " + uri, e);
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }

    public static String saveLocalCopy(Context context, Uri uri) {
        try {
            return getLocalPath(context, uri);
        } catch (IOException e) {
            return null;
        }
    }

    public static String[] getPathsFromUris(Context context, Uri[] uris) {
        String[] paths = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            try {
                paths[i] = getLocalPath(context, uris[i]);
            } catch (IOException e) {
                paths[i] = null;
            }
        }
        return paths;
    }

    /** Deletes the file of a file: Uri, or the content of a content: Uri. */
    public static void deleteFile(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not delete " + uri, e);
            }
        } else if (uri.getPath() != null) {
            new File(uri.getPath()).delete();
        }
    }

    /**
     * Copies the media at uri to the device's public pictures (or movies) directory, showing a
     * progress dialog (titleId, messageId) meanwhile, and tells the outcome in a toast.
     */
    public static void saveMediaToStorage(final Activity activity, final Uri uri, int titleId, int messageId) {
        final ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(titleId), activity.getString(messageId), true, false);
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                String source;
                try {
                    source = getLocalPath(activity, uri);
                } catch (IOException e) {
                    source = null;
                }
                if (source == null) {
                    return null;
                }
                boolean video = FileUtils.getMimeType(new File(source)) != null
                        && FileUtils.getMimeType(new File(source)).startsWith("video/");
                File target = new File(dir(Environment.getExternalStoragePublicDirectory(
                        video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), null), new File(source).getName());
                FileUtils.copyFile(new File(source), target);
                return target.exists() ? target : null;
            }

            @Override
            protected void onPostExecute(File saved) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (saved != null) {
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saved)));
                    UiUtils.showToast(activity, activity.getString(R.string.media_saved));
                } else {
                    UiUtils.showToast(activity, activity.getString(R.string.media_not_saved));
                }
            }
        }.execute();
    }

    private static boolean isAudioType(String mimeType, String path) {
        if (mimeType != null && mimeType.startsWith("audio/")) {
            return true;
        }
        String ext = FileUtils.getExtension(path);
        return "amr".equals(ext) || "m4a".equals(ext) || "aac".equals(ext) || "mp3".equals(ext) || "ogg".equals(ext);
    }

    public static boolean isAudio(Appointment transfer) {
        return isAudioType(transfer.mimeType, transfer.path);
    }

    /** A voice note: an audio file recorded by the app (AMR or AAC). */
    public static boolean isVoiceNote(Appointment transfer) {
        String ext = FileUtils.getExtension(transfer.fileName.isEmpty() ? transfer.path : transfer.fileName);
        return isAudio(transfer) && ("amr".equals(ext) || "aac".equals(ext) || "m4a".equals(ext));
    }

    public static boolean isVoiceNote(File file) {
        String ext = FileUtils.getExtension(file.getName());
        return "amr".equals(ext) || "aac".equals(ext) || "m4a".equals(ext);
    }

    /** How far a transfer is: "12 KB / 1.2 MB", or its size when nothing moved yet. */
    public static String getTransferStatusText(Context context, FileTransfer transfer) {
        if (transfer.transferredBytes > 0 && transfer.transferredBytes < transfer.totalBytes) {
            return Formatter.formatFileSize(context, transfer.transferredBytes) + " / "
                    + Formatter.formatFileSize(context, transfer.totalBytes);
        }
        return Formatter.formatFileSize(context, transfer.totalBytes);
    }

    /** A picture transfer in a chat list: its description, or its file name. */
    public static String describePicture(Context context, FileTransfer transfer) {
        if (transfer == null) {
            return context.getString(R.string.picture_transfer);
        }
        return !transfer.description.isEmpty() ? transfer.description
                : !transfer.suggestedFilename.isEmpty() ? transfer.suggestedFilename : context.getString(R.string.picture_transfer);
    }

    /** The size of the picture at path ("1.2 MB"), "" when it isn't there. */
    public static String getPictureTransferSize(Context context, String path) {
        File file = new File(Uri.parse(path).getPath() == null ? path : Uri.parse(path).getPath());
        return file.exists() ? Formatter.formatFileSize(context, file.length()) : "";
    }

    /** A voice note sent as a file transfer: an audio file recorded by the app (AMR or AAC). */
    public static boolean isVoiceNote(FileTransfer transfer) {
        String ext = FileUtils.getExtension(transfer.suggestedFilename.isEmpty() ? transfer.path : transfer.suggestedFilename);
        return isAudioType(transfer.mimeType, transfer.path) && ("amr".equals(ext) || "aac".equals(ext) || "m4a".equals(ext));
    }

    /** A file transfer in a chat list or a copied chat: its name and how far it is. */
    public static String describeFile(Context context, FileTransfer transfer) {
        String name = !transfer.suggestedFilename.isEmpty() ? transfer.suggestedFilename
                : !transfer.description.isEmpty() ? transfer.description : new File(transfer.path).getName();
        return name + " (" + getTransferStatusText(context, transfer) + ")";
    }

    /**
     * A file transfer of a chat line: its name with its state (the bytes moved while it runs,
     * else the state's name).
     */
    public static String describeFileStatus(Context context, FileTransfer transfer, FileTransfer.Status status) {
        String name = !transfer.suggestedFilename.isEmpty() ? transfer.suggestedFilename
                : !transfer.description.isEmpty() ? transfer.description : new File(transfer.path).getName();
        boolean moving = transfer.transferredBytes > 0 && transfer.transferredBytes < transfer.totalBytes;
        String state = moving || status == null ? getTransferStatusText(context, transfer) : status.name();
        return name + " (" + state + ")";
    }
}
