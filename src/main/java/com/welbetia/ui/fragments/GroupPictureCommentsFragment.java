/*
 * Shows one picture from a group conversation full-width, with zoom and tap handling, inside a
 * comments screen. onCreate reads the group and picture URIs from the arguments and creates a
 * picture loader only when both are present. onCreateView wraps the photo view in a
 * PhotoViewAttacher and forwards taps to the host activity. On each resume loadTask looks the
 * picture up by both URIs and shows it either as a drawable or as a decoded bitmap, and on pause
 * the task is stopped. onDestroy clears the image, the attacher and the loader.
 */
package com.welbetia.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.ui.AnimatedPhotoView;
import com.welbetia.ui.CachedImage;
import com.welbetia.ui.listeners.PhotoTapListener;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;

import java.io.IOException;

public final class GroupPictureCommentsFragment extends Fragment {
	/**
	 * Set only when the arguments bundle is non-null and non-empty; may stay null.
	 */
	private String groupUri;
	/**
	 * Read only after groupUri is found non-empty, so it is null whenever groupUri is missing.
	 */
	private String pictureUri;
	private GroupConversation groupPicture;
	/**
	 * Non-null only when both URIs were supplied, which is why onDestroy checks it before
	 * releasing.
	 */
	private ImageLoader pictureLoader;
	private LinearLayout rootLayout;
	private AnimatedPhotoView photoView;
	private uk.co.senab.photoview.PhotoViewAttacher photoCommentController;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle bundle = getArguments();
		if (bundle != null && !bundle.isEmpty()) {
			this.groupUri = bundle.getString("groupUri");
			if (TextUtils.isEmpty(this.groupUri)) {
				AppLogger.logWarning("GroupPictureCommentsFragment invoked without group uri");
			} else {
				this.pictureUri = bundle.getString("pictureUri");
				if (TextUtils.isEmpty(this.pictureUri)) {
					AppLogger.logWarning("GroupPictureCommentsFragment invoked without group picture uri");
				} else {
					// Reached only after both URI checks pass; a missing argument is only logged
					// and leaves the loader null.
					this.pictureLoader = ChatLogUtils.createPictureLoader(getActivity());
				}
			}
		} else {
			AppLogger.logWarning("GroupPictureCommentsFragment: arguments are null or empty");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_group_picture_comments, container, false);
		this.rootLayout = (LinearLayout) view.findViewById(R.id.fragment_group_picture_comments_root);
		this.photoView = (AnimatedPhotoView) this.rootLayout.findViewById(R.id.pic_to_comment);
		// The attacher takes over touch handling on photoView, so taps arrive through its listener
		// rather than a normal click listener.
		this.photoCommentController = new uk.co.senab.photoview.PhotoViewAttacher(this.photoView);
		this.photoCommentController.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public final void onPhotoTap(View view, float x, float y) {
				FragmentActivity activity = GroupPictureCommentsFragment.this.getActivity();
				// Hosts that do not implement PhotoTapListener, or a null activity after detach,
				// simply ignore the tap.
				if (activity instanceof PhotoTapListener) {
					((PhotoTapListener) activity).onPhotoTap();
				}
			}
		});
		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Started on every resume, so the picture is looked up and reloaded each time the fragment
		// returns to the foreground.
		this.loadTask.start();
		Alaska.getNotificationManager().refreshListeners();
	}

	@Override
	public final void onPause() {
		// The task is stopped before the superclass pause, matching the start in onResume.
		this.loadTask.stop();
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// Drops the view's reference to the loaded image before the attacher is cleaned up.
		this.photoView.setImageDrawable(null);
		this.photoCommentController.cleanup();

		if (this.pictureLoader != null) {
			this.pictureLoader.release();
			this.pictureLoader.release(getActivity());
			this.pictureLoader = null;
		}
	}

	/**
	 * Load data task
	 */
	private final BackgroundTask loadTask = new BackgroundTask((byte) 0) {
		@Override
		protected final void run() {
			Alaska.getAppModels();
			groupPicture = Alaska.getBbidModel().getGroupPicture(pictureUri, groupUri);
			// Only a picture marked TriState.YES is shown; any other state leaves the view as it
			// was.
			if (groupPicture.exists == TriState.YES) {
				final String mediaUri = groupPicture.mediaPath;
				// An empty media path means there is no local file to show, so nothing is loaded.
				if (!mediaUri.isEmpty()) {
					try {
						// GIFs go through CachedImage so they stay a drawable rather than a single
						// decoded frame.
						if (ImageUtil.isAnimatedGif(mediaUri)) {
							photoView.setImageDrawable(CachedImage.createDrawable(mediaUri));
						} else {
							DisplayMetrics metrics = new DisplayMetrics();
							getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
							int width = metrics.widthPixels;
							final int height = getResources().getDimensionPixelSize(R.dimen.group_picture_comment_top_comment_container_height);
							// Target decode size: the full display width by a fixed dimension
							// height, e.g. a 1080-pixel-wide display and a 300-pixel dimension
							// give Point(1080, 300), cropped to fill with CENTER_CROP.
							Point smallSize = new Point(width, height);
							Bitmap bitmap = null;
							try {
								bitmap = ImageUtil.decodeOrientedBitmap(mediaUri, smallSize, null, false, ImageView.ScaleType.CENTER_CROP);
							} catch (IOException ioe) {
								AppLogger.logError("IO Exception: " + ioe);
							}
							// If decoding threw an IOException the bitmap is still null and the
							// view is given no image.
							photoView.setImageBitmap(bitmap);
						}
					} catch (OutOfMemoryError er) {
						AppLogger.logDebug("BBM unable to load image - OOM", er);
					}
				}
			}
		}
	};
}
