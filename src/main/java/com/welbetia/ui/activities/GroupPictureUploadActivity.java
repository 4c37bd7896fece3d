/*
 * Shows a picture chosen for a group, lets the user add a caption, and uploads it through two
 * service requests. After the image view's first layout, a background thread copies the picture to
 * local storage, decodes a bitmap scaled to the view, sets done, wakes any waiter on the shared
 * lock and enables the caption field. Pressing the positive button starts a second thread that
 * waits on that lock until done is set, then registers the result listener and sends a resize
 * request. The listener answers a successful resize of the same path with an add-picture request
 * carrying the caption and thumbnail, and otherwise shows an error and closes the activity.
 */
package com.welbetia.ui.activities;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.request.group.GroupPictureAddRequest;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPictureUploadActivity extends GroupUriActivity {
    private FrameLayout imageFrame;
    private ImageView imageView;
    private EditText captionEdit;
    private ButtonToolbar toolbar;
    /**
     * Holds the intent's picture string until the bitmap thread replaces it with the path of the
     * local copy; the save thread, the result listener and saved state then use that local path.
     */
    private String picturePath = null;
    private String conversationUri = null;
    /**
     * Trimmed caption text, refreshed on every edit; stays null until the user types and is passed
     * as is to the add-picture request.
     */
    private String caption = null;
    private ResultListener resultListener;
    private final AppModels services = Alaska.getAppModels();
    /**
     * Set by the bitmap thread when it ends, whether or not decoding worked; volatile so the save
     * thread's loop test sees the change outside the lock.
     */
    private volatile boolean done = false;
    /**
     * Starts the bitmap thread on the first layout pass, when the image view has its real width
     * and height for scaling; the listener removes itself first so later layouts do nothing, and
     * the NEW-state check keeps start from being called twice.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            GroupPictureUploadActivity.this.imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            if (GroupPictureUploadActivity.this.bitmapThread != null && GroupPictureUploadActivity.this.bitmapThread.getState() == Thread.State.NEW) {
                GroupPictureUploadActivity.this.bitmapThread.start();
            }
        }
    };

    /**
     * Monitor shared by the two threads: the save thread waits on it and the bitmap thread
     * notifies it.
     */
    private final Object lock = new Object();
    /**
     * Started only by the positive button, and cannot send until the local copy exists, so it
     * blocks until done; the resize request names the picture directory with a trailing separator
     * as its target.
     */
    private Thread saveThread = new Thread(new Runnable() {
        @Override
        public final void run() {
            // The loop re-checks done after every wakeup. An interrupt is logged and ends the
            // thread without sending.
            while (!GroupPictureUploadActivity.this.done) {
                try {
                    // Testing done again inside the lock closes the gap where notifyAll could fire
                    // between the loop test and wait, which would leave this thread waiting with
                    // nobody left to wake it.
                    synchronized (GroupPictureUploadActivity.this.lock) {
                        if (!GroupPictureUploadActivity.this.done) {
                            GroupPictureUploadActivity.this.lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    AppLogger.logError(e);
                    return;
                }
            }
            AppLogger.logInfo("done saving image to imagePath: " + GroupPictureUploadActivity.this.picturePath);
            File f = new File(GroupPictureUploadActivity.this.picturePath);
            if (f.exists()) {
                if (f.exists()) {
                    AppLogger.logInfo("GroupPictureUploadActivity:Length: " + f.length());
                    // The listener is added before the send so a reply that arrives right after it
                    // still reaches the listener.
                    Alaska.getBbidModel().service.events.addListener(GroupPictureUploadActivity.this.resultListener);
                    Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.resizeGroupPicture(GroupPictureUploadActivity.this.groupUri, GroupPictureUploadActivity.this.picturePath, new StringBuilder(String.valueOf(StorageUtil.getPictureDirectory(GroupPictureUploadActivity.this))).append(File.separator).toString()));
                    return;
                }
                AppLogger.logInfo("GroupPictureUploadActivity:Doesn't exist");
            }
        }
    });

    /**
     * Copying and decoding touch storage, so they run off the UI thread; the view's size is read
     * here, which is why this thread starts from the layout callback.
     */
    private Thread bitmapThread = new Thread(new Runnable() {
        @Override
        public final void run() {
            try {
                // Parsed from the original string before picturePath is overwritten with the local
                // copy's path.
                Uri parse = Uri.parse(GroupPictureUploadActivity.this.picturePath);
                final Point imgDimensions = new Point(GroupPictureUploadActivity.this.imageView.getWidth(), GroupPictureUploadActivity.this.imageView.getHeight());
                AppLogger.logDebug("Image view dimensions to sample to " + imgDimensions.toString());
                GroupPictureUploadActivity.this.picturePath = StorageUtil.saveLocalCopy(GroupPictureUploadActivity.this, parse);
                final Bitmap bitmap = ImageUtil.decodeScaledBitmap(GroupPictureUploadActivity.this.picturePath, imgDimensions, (ThumbnailCache) null);
                // The bitmap is decoded on this thread but views may only change on the UI thread,
                // so it is handed over by posting to the image view.
                GroupPictureUploadActivity.this.imageView.post(new Runnable() {
                    @Override
                    public final void run() {
                        GroupPictureUploadActivity.this.imageView.setImageBitmap(bitmap);
                    }
                });
            } catch (IOException e) {
                AppLogger.logError(e);
            } finally {
                AppLogger.logVerbose("done saving bitmap locally");
                // done is written before notifyAll under the lock, so a thread woken by it sees
                // true and leaves its loop.
                GroupPictureUploadActivity.this.done = true;
                synchronized (GroupPictureUploadActivity.this.lock) {
                    GroupPictureUploadActivity.this.lock.notifyAll();
                }
                GroupPictureUploadActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        GroupPictureUploadActivity.this.captionEdit.setEnabled(true);
                    }
                });
            }
        }
    });

    /**
     * Handles service replies to the resize request. Any reply that parses finishes the activity,
     * except a success for a different path, which is ignored. A reply missing a key throws JSONException, which
     * is only logged; the activity stays open and the listener stays registered.
     */
    private final class ResultListener implements EventListener {
        private ResultListener() {
        }

        @Override
        public final void onEvent(ServiceMessage message) {
            AppLogger.logInfo("GroupPictureUploadActivity: Message: " + message.getPayload().toString());
            JSONObject json = message.data;
            try {
                String status = json.getString("status");
                String picturePath = json.getString("picturePath");
                // The reply's path is compared with the local copy path that the save thread sent
                // for resizing.
                if (status.equals("Succeeded")) {
                    if (GroupPictureUploadActivity.this.picturePath.equals(picturePath)) {
                        // A reply without a thumbnail key throws here, before anything is sent.
                        String thumbnailPicturePath = json.getString("picturePathThumbnail");
                        GroupPictureAddRequest builder = ContactStore.GroupRequestBuilder.addGroupPicture(GroupPictureUploadActivity.this.groupUri, picturePath).setCaption(GroupPictureUploadActivity.this.caption).setThumbnailPath(thumbnailPicturePath);
                        // Only with a non-empty conversation URI does the add request also carry
                        // the conversation and a notification text.
                        if (GroupPictureUploadActivity.this.conversationUri != null && !GroupPictureUploadActivity.this.conversationUri.isEmpty()) {
                            builder.setConversationUri(GroupPictureUploadActivity.this.conversationUri).setNotificationText(GroupPictureUploadActivity.this.getString(R.string.conversation_notification_picture_received));
                        }
                        Alaska.getBbidModel().send(builder);
                        // Removed right after the add request; finish removes it again, which is
                        // what detaches it on the failure paths.
                        Alaska.getBbidModel().service.events.removeListener(GroupPictureUploadActivity.this.resultListener);
                    } else {
                        AppLogger.logWarning("GroupPictureUploadActivity: Got a response for image " + picturePath + " was waiting for " + GroupPictureUploadActivity.this.picturePath);
                        return;
                    }
                } else {
                    // Any status other than Succeeded counts as a failure; an unlisted status
                    // shows no message but still finishes the activity.
                    AppLogger.logError("GroupPictureUploadActivity: Error resizing picture " + status, new Object[0]);
                    if ("FailedFileAccessError".equals(status)) {
                        UiUtils.showMessage(R.string.group_picture_add_failed_file_access_error);
                    } else if ("FailedFileDoesNotExist".equals(status)) {
                        UiUtils.showMessage(R.string.group_picture_add_failed_file_does_not_exist);
                    } else if ("FailedPictureTooBig".equals(status)) {
                        // This status alone is shown as a toast, with the reply's path formatted
                        // into the text.
                        UiUtils.showToast(Alaska.getInstance().getString(R.string.group_picture_add_failed_picture_too_big, picturePath));
                    } else if ("FailedResizeError".equals(status)) {
                        UiUtils.showMessage(R.string.group_picture_add_failed_resize_error);
                    } else if ("FailedWrongPictureType".equals(status)) {
                        UiUtils.showMessage(R.string.group_picture_add_failed__wrong_picture_type);
                    }
                }
                GroupPictureUploadActivity.this.finish();
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
        }

        @Override
        public final void onResync() {
        }
    }

    public GroupPictureUploadActivity() {
        addLifecycleListener(new ActivityPlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_picture_upload);
        // Intent extras come first; saved state is read only when the intent gave no path, so a
        // recreated activity gets back the path stored by onSaveInstanceState.
        this.picturePath = getIntent() == null ? null : getIntent().getStringExtra("picturePath");
        this.conversationUri = getIntent() != null ? getIntent().getStringExtra("conversationUri") : null;
        if ((this.picturePath == null || TextUtils.isEmpty(this.picturePath)) && savedInstanceState != null && !savedInstanceState.isEmpty()) {
            this.picturePath = savedInstanceState.getString("picturePath");
        }
        // Setup below runs only when checkFailed returns false. With an empty path, no views or
        // listeners are wired.
        if (!UiUtils.checkFailed(this, !TextUtils.isEmpty(this.picturePath), "GroupPictureUploadActivity invoked without picture path")) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
            this.imageView = (ImageView) findViewById(R.id.groupImageToUpload);
            this.captionEdit = (EditText) findViewById(R.id.groupImageCaption);
            // Caps the caption at 256 characters.
            MaxLengthWatcher.attachTo(this.captionEdit, 256);
            this.imageFrame = (FrameLayout) findViewById(R.id.groupImageFrame);
            inputMethodManager.showSoftInput(this.captionEdit, 1);
            this.captionEdit.requestFocus();
            this.toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
            this.toolbar.setTitle(getString(R.string.add_picture));
            this.toolbar.setPositiveButtonLabel(getResources().getString(R.string.upload));
            this.toolbar.setPositiveButtonEnabled(true);
            this.toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    AppLogger.logGestureEvent("mButtonToolbar PositiveButton Clicked", GroupPictureUploadActivity.class);
                    // Starting only in the NEW state makes repeated taps do nothing; a tap before
                    // decoding finishes is allowed, since the thread simply waits for done.
                    if (GroupPictureUploadActivity.this.saveThread != null && GroupPictureUploadActivity.this.saveThread.getState() == Thread.State.NEW) {
                        GroupPictureUploadActivity.this.saveThread.start();
                    }
                }
            });
            this.toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    AppLogger.logGestureEvent("mButtonToolbar NegativeButton Clicked", GroupPictureUploadActivity.class);
                    // Interrupting wakes a save thread still waiting, which logs and ends without
                    // sending; the null field makes later positive taps do nothing.
                    if (GroupPictureUploadActivity.this.saveThread != null) {
                        GroupPictureUploadActivity.this.saveThread.interrupt();
                    }
                    GroupPictureUploadActivity.this.saveThread = null;
                    GroupPictureUploadActivity.this.finish();
                }
            });
            setupToolbar(this.toolbar);
            this.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    AppLogger.logGestureEvent("mGroupImageToUpload Clicked", GroupPictureUploadActivity.class);
                    inputMethodManager.hideSoftInputFromWindow(GroupPictureUploadActivity.this.captionEdit.getWindowToken(), 0);
                }
            });
            this.imageFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    AppLogger.logGestureEvent("mGroupImageFrame Clicked", GroupPictureUploadActivity.class);
                    inputMethodManager.hideSoftInputFromWindow(GroupPictureUploadActivity.this.captionEdit.getWindowToken(), 0);
                }
            });
            TextWatcher captionEditTextWatcher = new TextWatcher() {
                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    GroupPictureUploadActivity.this.caption = GroupPictureUploadActivity.this.captionEdit.getText().toString().trim();
                }

                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public final void afterTextChanged(Editable s) {
                }
            };
            // The bitmap thread starts from this layout callback rather than here, because during
            // onCreate the view has no size yet.
            this.imageView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
            this.captionEdit.addTextChangedListener(captionEditTextWatcher);
            // Created before the user can tap upload, since the save thread registers this
            // instance.
            this.resultListener = new ResultListener();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outB) {
        super.onSaveInstanceState(outB);
        // Empty values are not saved; once the bitmap thread has run, the saved path is the local
        // copy.
        if (this.picturePath != null && !this.picturePath.isEmpty()) {
            outB.putString("picturePath", this.picturePath);
        }
        if (this.conversationUri != null && !this.conversationUri.isEmpty()) {
            outB.putString("conversationUri", this.conversationUri);
        }
    }

    @Override
    public void finish() {
        // Nulling the field keeps the layout callback from starting the bitmap thread after the
        // activity is closing.
        if (this.bitmapThread != null) {
            this.bitmapThread.interrupt();
            this.bitmapThread = null;
        }
        // Removing here covers every exit: failure replies, the negative button and a success.
        Alaska.getBbidModel().service.events.removeListener(this.resultListener);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
