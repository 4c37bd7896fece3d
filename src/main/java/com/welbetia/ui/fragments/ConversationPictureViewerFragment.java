/*
 * Shows one conversation picture, named by the "picturePath" argument, in a zoomable photo view.
 * onCreate reads the path. onCreateView inflates the layout and wraps the view in a
 * PhotoViewAttacher whose taps go to the host activity. It then picks one of three ways to show
 * the picture. onResume calls cancelAll on the notification manager from Alaska, and onDestroy
 * releases the attacher and the displayed image, so it relies on onCreateView having set both
 * fields.
 */
package com.welbetia.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.AppLogger;
import com.welbetia.ui.AnimatedPhotoView;
import com.welbetia.ui.CachedImage;
import com.welbetia.ui.listeners.PhotoTapListener;
import com.welbetia.util.image.ImageUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

public final class ConversationPictureViewerFragment extends Fragment {

    /**
     * Stays null when the arguments are missing; an empty or null path only causes a warning and
     * is still handed to ImageUtil in onCreateView.
     */
    private String picturePath;
    private AnimatedPhotoView photoView;
    private PhotoViewAttacher photoAttacher;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        final Bundle args = this.getArguments();
        // A null or empty bundle is only logged, so the view is still built with a null path.
        if ((args != null) && !args.isEmpty()) {
            this.picturePath = args.getString("picturePath");
            if (TextUtils.isEmpty(this.picturePath)) {
                AppLogger.logWarning("ConversationPictureViewerFragment invoked without picture path");
            }
        } else {
            AppLogger.logWarning("ConversationPictureViewerFragment: arguments are null or empty");
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_group_picture_comments, container, false);
        this.photoView = (AnimatedPhotoView) rootView.findViewById(R.id.pic_to_comment);

        // The attacher adds pinch zoom and panning to the AnimatedPhotoView and delivers taps on
        // the photo through the listener set below.
        this.photoAttacher = new PhotoViewAttacher(this.photoView);
        this.photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                final FragmentActivity activity = ConversationPictureViewerFragment.this.getActivity();
                // instanceof is false for a null activity, so a tap after the fragment is
                // detached, or in a host that does not implement PhotoTapListener, does nothing.
                if (activity instanceof PhotoTapListener) {
                    final PhotoTapListener listener = (PhotoTapListener) activity;
                    listener.onPhotoTap();
                }
            }
        });


        // Based on the picture path, show a placeholder, an animated drawable or a scaled bitmap
        try {
            // The checks run in order, so a path that needs a placeholder is never tested for GIF
            // animation, and only paths that fail both are decoded as still bitmaps.
            if (ImageUtil.shouldShowPlaceholder(this.picturePath)) {
                this.photoView.setImageResource(R.drawable.ic_attach_picture);

            } else if (ImageUtil.isAnimatedGif(this.picturePath)) {
                final Drawable animation = CachedImage.createDrawable(this.picturePath);
                this.photoView.setImageDrawable(animation);

            } else {
                final Point dimension = new Point();
                // The display size in pixels bounds the decode, so with CENTER_INSIDE the whole
                // picture fits the screen; on a 1080x1920 display a larger photo comes back no
                // bigger than that box.
                this.getActivity().getWindowManager().getDefaultDisplay().getSize(dimension);

                final Bitmap bitmap = ImageUtil.decodeOrientedBitmapSimple(this.picturePath, dimension, ImageView.ScaleType.CENTER_INSIDE);
                // A null bitmap leaves the view empty, and no error is logged for it.
                if (bitmap != null) {
                    AppLogger.logVerbose("ImageViewerActivity %s",
                            String.format("Bitmap size is (%dW x %dH)", bitmap.getWidth(), bitmap.getHeight()));
                    this.photoView.setImageBitmap(bitmap);
                }
            }

        } catch (final OutOfMemoryError e) {
            AppLogger.logInfo("BBM unable to load image - OOM", e);

        } catch (final Exception e) {
            AppLogger.logError(e);
        }

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Alaska.getNotificationManager().cancelAll();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // void the view and free the resources
        this.photoAttacher.cleanup();
        // Clearing the drawable drops the view's reference to the decoded bitmap or animation once
        // the fragment is destroyed.
        this.photoView.setImageDrawable(null);
    }
}
