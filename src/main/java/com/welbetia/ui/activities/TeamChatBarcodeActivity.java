/*
 * Shows a Code 128 barcode built from a string in the launching intent, and scans barcodes from
 * the camera preview at the same time. When a scan decodes, its text goes back to the caller and
 * the activity finishes. onResume registers the surface callback, checks the camera permission,
 * and builds the camera manager and the barcode bitmap. initCamera2 opens the camera from onResume
 * when the surface already exists, or from surfaceCreated when the permission was already granted.
 * DecodeHandler then trades messages with a DecodeThread until a frame decodes, and onPause stops
 * the preview, quits the thread and closes the driver.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.barcode.CaptureHost;
import com.welbetia.util.barcode.DecodeThread;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.ViewfinderResultPointCallback;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;

import java.io.IOException;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread.
 */
public class TeamChatBarcodeActivity extends BaliWatchedActivity implements SurfaceHolder.Callback, CaptureHost {

	private static final String TAG = TeamChatBarcodeActivity.class.getSimpleName();
	/**
	 * Used for logging inside the static DecodeHandler, which has no instance of its own to name.
	 */
	private static final String DECODE_TAG = DecodeHandler.class.getSimpleName();

	/**
	 * Non-null only while a camera session runs: initCamera2 creates it, and onPause clears it.
	 * getHandler hands it out as the CaptureHost handler.
	 */
	private TeamChatBarcodeActivity.DecodeHandler decodeHandler;

	CameraManager cameraManager;

	/**
	 * hasCamera is fixed in onCreate. permissionGranted is set in onResume once the check passes
	 * and is never cleared in this class.
	 */
	private boolean hasCamera, permissionGranted;

	InactivityTimer inactivityTimer;

	/**
	 * True between surfaceCreated and surfaceDestroyed. It keeps the surface callback from being
	 * added twice and decides who opens the camera.
	 */
	private boolean surfaceReady;

	ViewfinderView viewfinderView;

	/**
	 * A textview that alerts the user that the generation of the barcode failed.
	 */
	private TextView failureView;

	/**
	 * Image view where the barcode will be generated into.
	 */
	private ImageView barcodeImageView;

	/**
	 * A textview that displays the text encoded in the barcode.
	 */
	private TextView chatSubjectView;

	/**
	 * A textview for the instructions displayed while scanning the barcode.
	 */
	private TextView captureInfoView;

	// region BaliWatchedActivity

	{
		addLifecycleListener(new ActivityPlugin());
		addLifecycleListener(new VoicePlugin());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_chat_barcode);

		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setToolbarTitle(toolbar, getResources().getString(R.string.invite_to_bbm_scan_barcode));

		barcodeImageView = (ImageView) findViewById(R.id.generic_barcode_image_view);
		failureView = (TextView) findViewById(R.id.generic_barcode_failure_view);
		chatSubjectView = (TextView) findViewById(R.id.chat_subject);

		surfaceReady = false;

		inactivityTimer = new InactivityTimer(this);
		hasCamera = UiUtils.hasCamera(this);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		if (!hasCamera) {
			View upperFramePart = findViewById(R.id.upper_frame);
			View noCamTextView = findViewById(R.id.no_cam_textview);
			upperFramePart.setVisibility(View.GONE);
			noCamTextView.setVisibility(View.VISIBLE);
		}

		// This is an exact comparison, so the transition is skipped only when
		// FLAG_ACTIVITY_NO_ANIMATION is the sole flag set on the intent.
		boolean noAnimation = getIntent().getFlags() == Intent.FLAG_ACTIVITY_NO_ANIMATION;

		if (noAnimation) {
			overridePendingTransition(0, 0);
		} else {
			overridePendingTransition(R.anim.bottom_to_up, R.anim.zoom_out);
		}

		captureInfoView = (TextView) findViewById(R.id.capture_info_text_view);

		// Hides the scanning hint after 10000 ms, that is 10 seconds. The Handler is built on the
		// main thread, so the view is touched on that thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				captureInfoView.setVisibility(View.GONE);
			}
		}, 10000);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		AppLogger.logDebug("onRequestPermissionsResult: requestCode=" + requestCode + " " +
				PermissionUtils.describe(permissions, grantResults));
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// When both arrays are empty there is no answer to act on, so nothing else is checked.
		if (permissions.length == 0 && grantResults.length == 0) {
			AppLogger.logWarning("empty permissions and/or grantResults");
			return;
		}

		// 23 is the same request code passed in onResume. If the camera is denied, the denial
		// dialog is shown and reuses that code.
		if (requestCode == 23) {
			if (!PermissionUtils.allGranted(grantResults)) {
				PermissionUtils.showDeniedDialog(this, Manifest.permission.CAMERA,
						R.string.rationale_camera_denied,
						23,
						PermissionUtils.DEFAULT_RATIONALE_ACTION);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		inactivityTimer.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		// The callback is registered only while no surface exists, so resuming with a live surface
		// does not add it a second time. onPause removes it under the same condition.
		if (!surfaceReady) {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Everything below, including the generated barcode, requires the camera permission
		if (PermissionUtils.checkOrRequestPermission(this,
				Manifest.permission.CAMERA,
				23,
				R.string.rationale_camera)) {
			permissionGranted = true;

			// we only bother with the viewfinder and cameraManager stuff if the phone has a camera
			if (hasCamera) {
				cameraManager = new CameraManager(getApplication());
				viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
				viewfinderView.setCameraManager(cameraManager);
				// Cleared so that initCamera2 builds a fresh handler bound to the new
				// CameraManager.
				decodeHandler = null;
				viewfinderView.setVisibility(View.VISIBLE);

				// An existing surface sends no new surfaceCreated, so the camera must be opened
				// here. Otherwise surfaceCreated does it.
				if (surfaceReady) {
					initCamera2(surfaceHolder);
				}
			}

			String chatSubject = getIntent().getStringExtra("com.welbetia.ui.activities.DisplayCode128BarcodeActivity.BARCODE_CONTENTS");

			// creating barcode given the chat subject
			OneDimensionalCodeWriter writer = new Code128Writer();
			try {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				// The barcode spans the full screen width. Its height is a third of the screen in
				// landscape and a quarter in portrait; for example, 1080x1920 portrait gives a
				// 1080x480 bitmap.
				if (width > height) {
					height = height / 3;
				} else {
					height = height / 4;
				}
				BitMatrix bitMatrix = writer.encode(chatSubject, BarcodeFormat.CODE_128, width, height, null);
				// Pixels are stored row by row, so module (x, y) lands at index y*width + x. Set
				// modules become black and the rest white.
				int[] pixels = new int[width * height];

				for (int y = 0; y < height; y++) {
					int offset = y * width;
					for (int x = 0; x < width; x++) {
						pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
					}
				}
				// RGB_565 holds pure black and white exactly at two bytes per pixel.
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				barcodeImageView.setImageBitmap(bitmap);
				chatSubjectView.setText(chatSubject);
			} catch (WriterException e) {
				showFailureView();
				AppLogger.logError(e);
			} catch (IllegalArgumentException e) {
				showFailureView();
				AppLogger.logError(e);
			}
		}
	}

	@Override
	protected void onPause() {
		// The teardown order matters. Marking the state DONE and stopping the preview ends frame
		// requests, the quit message stops the decode thread, and the wait is capped at 500 ms.
		// Queued success and failure messages are then dropped, so a late result cannot finish or
		// restart anything after pause.
		if (decodeHandler != null) {
			DecodeHandler handler = decodeHandler;
			handler.state = State.DONE;
			handler.cameraManager.stopPreview();
			Message.obtain(handler.decodeThread.getHandler(), R.id.quit).sendToTarget();
			try {
				// An interrupt only cuts the wait short; the shutdown goes on.
				handler.decodeThread.join(500L);
			} catch (InterruptedException e) {
				// continue shutting down
			}
			handler.removeMessages(R.id.decode_succeeded);
			handler.removeMessages(R.id.decode_failed);
			decodeHandler = null;
		}
		if (hasCamera && cameraManager != null) {
			cameraManager.closeDriver();
		}

		inactivityTimer.onPause();

		// This mirrors onResume. While the surface is live the callback stays registered, so
		// surfaceDestroyed can still clear surfaceReady.
		if (!surfaceReady) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// onPause and onResume only pause and resume the timer; it is shut down here, once.
		inactivityTimer.shutdown();
		super.onDestroy();
	}
	// endregion

	// region Class Methods

	private void showFailureView() {
		// Hides the barcode and its text so that only the failure message shows.
		failureView.setVisibility(View.VISIBLE);
		barcodeImageView.setVisibility(View.GONE);
		chatSubjectView.setVisibility(View.GONE);
	}
	// endregion

	// region ZXingScanner Class Methods

	@Override
	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public Handler getHandler() {
		return decodeHandler;
	}
	// endregion

	// region View.OnKeyListener Interface

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume down turns the torch off and volume up turns it on, when a camera manager exists.
		// Focus and camera keys are swallowed, and every other key goes to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (cameraManager != null) {
					cameraManager.setTorch(false);
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				if (cameraManager != null) {
					cameraManager.setTorch(true);
				}
				break;

			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
				// Consume these keys
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}

		return true;
	}
	// endregion

	// region SurfaceHolder.Callback Interface

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged. If the permission was already granted, initCamera2 then
		// throws IllegalStateException for it.
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Only the first callback after the surface was not ready takes effect.
		if (!surfaceReady) {
			surfaceReady = true;
			if (permissionGranted) {
				initCamera2(holder);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// After this, the next surfaceCreated or onResume with a ready surface opens the camera
		// again.
		surfaceReady = false;
	}
	// endregion

	// region Class Methods

	private void initCamera2(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}

		// This is reached when the camera is already open, such as a second call in the same
		// session; the call is logged and skipped.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
		} else {
			try {
				cameraManager.openDriver(surfaceHolder);
				// Creating the handler starts the preview, which can also throw a RuntimeException.
				if (decodeHandler == null) {
					// The handler constructor starts the preview and asks for the first frame. Any
					// failure there lands in the catch blocks below, which show the error dialog.
					decodeHandler = new DecodeHandler(this);
				}
			} catch (IOException ioe) {
				Log.w(TAG, ioe);
				showCameraError();
			} catch (RuntimeException e) {
				Log.w(TAG, "Unexpected error initializing camera", e);
				showCameraError();
			}
		}
	}
	// endregion

	// region Helper Class Methods

	/**
	 * Shows an error dialog when the camera cannot be opened.
	 */
	private void showCameraError() {
		// Both the OK button and cancelling run a FinishListener on this activity.
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog);
		alert.setTitle(getString(R.string.app_name));
		alert.setMessage(getString(R.string.msg_camera_framework_bug));
		alert.setPositiveButton(R.string.button_ok, new FinishListener(this));
		alert.setOnCancelListener(new FinishListener(this));
		alert.show();
	}
	// endregion

	// region Helper Classes
	private static final class State {

		public static final int PREVIEW = 1;

		public static final int SUCCESS = 2;

		public static final int DONE = 3;

		private State() {
		}

		private static final int[] VALUES = {PREVIEW, SUCCESS, DONE};
	}

	/**
	 * Runs on the thread that built it, which here is the main thread through initCamera2. It
	 * receives restart, success and failure messages from the decode side and answers each failure
	 * with a new frame request.
	 */
	private static final class DecodeHandler extends Handler {

		private TeamChatBarcodeActivity activity;

		final DecodeThread decodeThread;

		int state;

		CameraManager cameraManager;

		public DecodeHandler(TeamChatBarcodeActivity activity) {
			// The activity is passed in as the CaptureHost, and the result-point callback forwards
			// points to the viewfinder.
			decodeThread = new DecodeThread(activity, null, null,
					new ViewfinderResultPointCallback(activity.viewfinderView));
			decodeThread.start();
			// Starting in SUCCESS lets the first restartPreviewAndDecode pass its check and ask
			// for a frame.
			state = State.SUCCESS;

			this.activity = activity;

			cameraManager = activity.getCameraManager();

			// Start ourselves capturing previews and decoding.
			cameraManager.startPreview();
			restartPreviewAndDecode();
		}

		public final void handleMessage(Message message) {
			if (message.what == R.id.restart_preview) {
				Log.d(DECODE_TAG, "Got restart preview message");
				restartPreviewAndDecode();
			} else if (message.what == R.id.decode_succeeded) {
				Log.d(DECODE_TAG, "Got decode succeeded message");
				state = State.SUCCESS;
				Bundle bundle = message.getData();
				if (bundle != null) {
					bundle.getParcelable("barcode_bitmap");
				}
				TeamChatBarcodeActivity host = activity;
				Result result = (Result) message.obj;
				// A decoded frame returns its text under "SCAN_RESULT" with RESULT_OK and ends the
				// activity.
				host.inactivityTimer.onActivity();
				Intent intent = new Intent();
				intent.putExtra("SCAN_RESULT", result.getText());
				host.setResult(RESULT_OK, intent);
				host.finish();
			} else if (message.what == R.id.decode_failed) {
				// We're decoding as fast as possible, so when one decode fails, start another.
				state = State.PREVIEW;
				// A failed decode at once asks the camera for another frame, to be sent to the
				// decode thread's handler.
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			}
		}

		private void restartPreviewAndDecode() {
			// Acts only from SUCCESS. A restart that arrives while in PREVIEW is ignored, so only
			// one frame request is ever outstanding.
			if (state == State.SUCCESS) {
				state = State.PREVIEW;
				cameraManager.requestPreviewFrame(decodeThread.getHandler(),
						R.id.decode);

				ViewfinderView viewfinderView = activity.viewfinderView;
				// Redraws the viewfinder frame over the live preview.
				viewfinderView.drawViewfinder();
			}
		}
	}
	// endregion
}
