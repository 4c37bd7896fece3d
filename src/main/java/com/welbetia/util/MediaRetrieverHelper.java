package com.welbetia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helpers for video files: reading their metadata, thumbnails, paths of trimmed copies, playing.
 */
public final class MediaRetrieverHelper {

    private static final String TAG = "MediaRetrieverHelper";

    private MediaRetrieverHelper() {
    }

    /** Points retriever at the video at path (a file path or file: Uri). */
    public static void setDataSource(MediaMetadataRetriever retriever, String path) {
        retriever.setDataSource(resolveVideoPath(path));
    }

    /** A video path as a file path (a file: Uri loses its scheme). */
    public static String resolveVideoPath(String path) {
        return FileUtils2.resolvePath(path);
    }

    /** Whether path names a file that exists. */
    public static boolean isValidPath(String path) {
        String local = resolveVideoPath(path);
        return local != null && !local.isEmpty() && new File(local).isFile();
    }

    /** The path a trimmed copy of the video is written to: beside it, "name_trim.mp4". */
    public static String createOutputPath(String videoPath) {
        File video = new File(resolveVideoPath(videoPath));
        String name = video.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(video.getParentFile(), base + "_trim.mp4").getAbsolutePath();
    }

    /**
     * Writes a JPEG thumbnail of the video beside it ("name.thumb.jpg") and returns its path, or
     * null if no frame could be read.
     */
    public static String extractThumbnail(String videoPath) {
        String local = resolveVideoPath(videoPath);
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(local, MediaStore.Video.Thumbnails.MINI_KIND);
        if (frame == null) {
            return null;
        }
        File out = new File(local + ".thumb.jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 85, stream)) {
                Log.w(TAG, "Could not write " + out);
                return null;
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + out, e);
            return null;
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }

    /** Plays the video file with the device's player. */
    public static void retrieveVideo(Activity activity, String videoPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(resolveVideoPath(videoPath))), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No video player", e);
        }
    }
}
