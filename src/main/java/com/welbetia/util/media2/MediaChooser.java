package com.welbetia.util.media2;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.util.UiUtils;

/**
 * Turns a request that may yield a photo or a video into a capture intent, reporting the resulting
 * Uri through the callback.
 */
public final class MediaChooser {

    /**
     * Show a dialog to choose between taking a photo or a video
     * if the user tries to accept something that has the possibility to be a video
     */
    public static void showMediaChooser(final Activity activity, boolean showDialog,
                                        final int photoRequest, final int videoRequest,
                                        final UriCallback callback) {
        // When showDialog is false, video is never offered and photo capture starts at once.
        if (showDialog) {
            // Order matters: the listener maps index 0 to photo and every other index to video.
            final CharSequence[] items = {
                    activity.getString(R.string.dialog_photo),
                    activity.getString(R.string.dialog_video)};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        // The gesture event is logged only on the photo path, matching the
                        // no-dialog branch.
                        AppLogger.logGestureEvent("quickShareCameraView Clicked or Selected", activity.getClass());
                        callback.onUriSelected(UiUtils.capturePhoto(activity, photoRequest));
                    } else {
                        callback.onUriSelected(UiUtils.captureVideo(activity, videoRequest));
                    }
                }
            };
            builder.setItems(items, dialogListener);
            builder.create().show();
        } else {
            AppLogger.logGestureEvent("quickShareCameraView Clicked or Selected", activity.getClass());
            callback.onUriSelected(UiUtils.capturePhoto(activity, photoRequest));
        }
    }

    /**
     * Callback that allows the receiver to act on the selected media Uri
     */
    public interface UriCallback {

        /**
         * Receive the Uri of the user-selected media
         */
        void onUriSelected(Uri uri);
    }

    /**
     * What the user chose to capture; the receiver starts the capture itself.
     */
    public interface MediaClickListener {
        void onPhotoClicked();

        void onVideoClicked();
    }

    /**
     * Lets the user choose between a photo and a video (only a photo when showDialog is false),
     * and tells the listener which.
     */
    public static void showMediaChooser(final Activity activity, boolean showDialog,
                                        final int photoRequest, final int videoRequest,
                                        final MediaClickListener listener) {
        if (showDialog) {
            final CharSequence[] items = {
                    activity.getString(R.string.dialog_photo),
                    activity.getString(R.string.dialog_video)};
            new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        AppLogger.logGestureEvent("quickShareCameraView Clicked or Selected", activity.getClass());
                        listener.onPhotoClicked();
                    } else {
                        listener.onVideoClicked();
                    }
                }
            }).create().show();
        } else {
            AppLogger.logGestureEvent("quickShareCameraView Clicked or Selected", activity.getClass());
            listener.onPhotoClicked();
        }
    }
}
