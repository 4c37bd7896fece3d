/*
 * Lets the user compose a post for the channel named by the "channelURI" extra, with a title, a
 * message, emoticons and one optional image, and submits it through ChannelUtils.addChannelPost.
 * Images come back from SetChannelAvatarActivity (request code 1) or the crop screen (request code
 * 2), and both are shown through loadChannelImage, whose task sets channelImagePath and
 * channelImageMd5 on success. The post button is enabled only while the message is non-empty and
 * no image is loading, and is recomputed from messageNotEmpty and imageLoading. The emoticon
 * picker and the soft keyboard are swapped by delayed runnables on the shared handler, with
 * emoticonShown tracking which one is up.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.channel.ImageLoadTask;
import com.welbetia.model.AvatarContent;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.EmoticonPicker;
import com.welbetia.ui.InlineImageEditText;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.voice.VoicePlugin;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.UiUtils;
import com.cropimage.CropImageBuilder;

public class AddChannelPostActivity extends BaseActivity implements EmoticonPicker.EmoticonPickerListener {

    /**
     * Target channel passed to addChannelPost; read once from the intent in onCreate.
     */
    String channelUri;
    /**
     * Path of the image currently shown, or null when there is none. A successful load sets it,
     * the cancel button clears it, and it is passed as-is with the post.
     */
    String channelImagePath;
    /**
     * Filled from the load task's mimeType only while null, so a crop result keeps the value from
     * the original pick. It is cleared on a new pick and on cancel.
     */
    String channelImageMd5;
    InlineImageEditText titleEdit;
    InlineImageEditText messageEdit;
    TextView postCountView;
    ButtonToolbar toolbar;
    EmoticonPicker emoticonPicker;
    /**
     * True while the emoticon picker is meant to be visible instead of the keyboard. Every hide
     * path resets it together with the button icon.
     */
    boolean emoticonShown;
    ImageButton addPictureButton;
    ImageButton addEmoticonButton;
    ImageButton cropButton;
    ImageButton cancelImageButton;
    ProgressBar progressBar;
    ObservingImageView channelImageView;
    /**
     * Set from the load task's fromCache flag. When true, the crop button shows a toast instead of
     * starting the crop screen.
     */
    boolean imageNotCroppable;
    CropImageBuilder cropImageParams;
    /**
     * Runs the delayed picker and keyboard switches on the main thread. It is created at
     * construction so every listener can use it.
     */
    final Handler handler = new Handler();

    /**
     * Together with imageLoading, decides whether the post button is enabled.
     */
    boolean messageNotEmpty;
    boolean imageLoading;

    /**
     * Stays -1 when the caller passes no "initiator" extra, so no result is set on posting.
     */
    int initiator = -1;
    // Initiator value marking ViewOwnedChannelActivity as the caller; a result
    // is only set for that caller.
    public static int ownedChannelRequestCode = 1;

    /**
     * Lifecycle listeners are added at construction so they are registered before onCreate and
     * every later callback.
     */
    public AddChannelPostActivity() {
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_channel_post);

        channelUri = getIntent().getStringExtra("channelURI");

        initiator = getIntent().getIntExtra("initiator", -1);
        
        channelImageView = (ObservingImageView) findViewById(R.id.channel_post_image);
        channelImageView.setVisibility(View.GONE);
        cropButton = (ImageButton) findViewById(R.id.channel_post_image_crop_button);
        cropButton.setOnClickListener(new OnClickListener() {
            public final void onClick(final View v) {
                if (imageNotCroppable) {
                    UiUtils.showToast(AddChannelPostActivity.this, AddChannelPostActivity.this.getResources().getString(R.string.can_not_crop), Toast.LENGTH_SHORT);
                } else {
                    // With no image path there is nothing to crop, so the click does nothing.
                    if (!StringUtils.isEmpty(channelImagePath)) {
                        Uri uri = Uri.parse(channelImagePath);

                        // Start to crop if it is croppable
                        cropImageParams = new CropImageBuilder(uri);
                        cropImageParams.sourceUri = uri;
                        cropImageParams.returnData = true;
                        cropImageParams.showProgress = false;
                        cropImageParams.circleCrop = false;
                        cropImageParams.freeAspect = true;
                        cropImageParams.outputPng = false;
                        // 200 * 1024 = 204800 bytes is the size cap handed to the crop screen. The
                        // result comes back with request code 2 and a "path" extra, which
                        // onActivityResult reads.
                        cropImageParams.maxFileSize = 200 * 1024;

                        Intent intent = cropImageParams.buildIntent(AddChannelPostActivity.this);
                        startActivityForResult(intent, 2);
                    }
                }
            }
        });
        cropButton.setVisibility(View.GONE);

        cancelImageButton = (ImageButton) findViewById(R.id.channel_post_image_cancel_button);
        cancelImageButton.setOnClickListener(new OnClickListener() {
            public final void onClick(final View v) {
                // Restores the no-image state: it hides the image controls and re-enables the
                // add-picture button that displayImage disabled. It also clears path and md5 so
                // the post goes out without an image.
                channelImageView.setBackgroundDrawable(null);
                channelImageView.setVisibility(View.GONE);
                cropButton.setVisibility(View.GONE);
                cancelImageButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                addPictureButton.setEnabled(true);
                addPictureButton.setBackgroundResource(R.drawable.selector_channel_post_addpicture);
                channelImagePath = null;
                channelImageMd5 = null;
            }
        });
        cancelImageButton.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.new_post_progress_bar);
        
        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        toolbar.setTitle(getResources().getString(R.string.add_channel_post));
        toolbar.setPositiveButtonLabel(getResources().getString(R.string.channel_post_action));
        toolbar.setPositiveButtonOnClickListener(new OnClickListener() {
            public final void onClick(final View v) {
                UiUtils.hideKeyboard(AddChannelPostActivity.this);
                // channelImagePath and channelImageMd5 are null here when no image was chosen or
                // the image was cancelled.
                ChannelUtils.addChannelPost(titleEdit.getText().toString(), messageEdit.getText().toString(), channelImagePath, channelUri, channelImageMd5);

                // Notify the calling activity that a new post has been added.
                if (initiator == ownedChannelRequestCode) {
                    Intent intent = new Intent(AddChannelPostActivity.this, ViewOwnedChannelActivity.class);
                    setResult(ViewOwnedChannelActivity.uploadedResultCode, intent);
                }
                // Finishes whether or not a result was set; callers other than the owned-channel
                // screen get the default result.
                finish();
            }
        });
        
        toolbar.setNegativeButtonOnClickListener(new OnClickListener() {
            public final void onClick(final View v) {
                finish();
            }
        });
            
        // Starts disabled because the message is empty. Only the message watcher and the load task
        // enable it later.
        toolbar.setPositiveButtonEnabled(false);
        
        setupToolbar(toolbar);

        titleEdit = (InlineImageEditText) findViewById(R.id.channel_add_post_title);
        // Limits the title to 100 and the message below to 400 through the shared watcher.
        MaxLengthWatcher.attachTo(titleEdit, 100);
        titleEdit.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // hide() picker
                emoticonShown = false;
                addEmoticonButton.setBackgroundResource(R.drawable.selector_channel_post_addemoticon);
                // Hiding the picker and showing the keyboard are deferred 100 ms on the handler.
                // Returning false below leaves the touch to the EditText for its usual focus and
                // cursor handling.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        emoticonPicker.setVisibility(View.GONE);
                        UiUtils.showKeyboard(AddChannelPostActivity.this);
                    }
                }, 100);

                return false;
            }
        });

        messageEdit = (InlineImageEditText) findViewById(R.id.channel_add_post_message);
        MaxLengthWatcher.attachTo(messageEdit, 400);

        messageEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence text, int paramInt1, int paramInt2, int paramInt3) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Any change re-derives messageNotEmpty from the whole text. For example, deleting
                // the last character sets it false and disables posting even if an image is ready.
                messageNotEmpty = !StringUtils.isEmpty(messageEdit.getText().toString());
                toolbar.setPositiveButtonEnabled(messageNotEmpty && !imageLoading);

                // The shown count is the current message length, not what remains: typing "hi"
                // formats channel_post_count with 2.
                int countRemain = messageEdit.getText().toString().length();
                if (countRemain >= 0) {
                    postCountView.setText(String.format(getResources().getString(R.string.channel_post_count), countRemain));
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        // Focus is requested before the focus listener below is attached, so this first focus does
        // not pass through it.
        messageEdit.requestFocus();

        // The character count is shown only while the message field has focus.
        messageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    postCountView.setVisibility(View.VISIBLE);
                } else {
                    postCountView.setVisibility(View.GONE);
                }
            }
        });

        // Same hide-picker-and-show-keyboard steps as the title field, so touching either field
        // switches from the picker back to the keyboard.
        messageEdit.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // hide() picker
                emoticonShown = false;
                addEmoticonButton.setBackgroundResource(R.drawable.selector_channel_post_addemoticon);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        emoticonPicker.setVisibility(View.GONE);
                        UiUtils.showKeyboard(AddChannelPostActivity.this);
                    }
                }, 100);

                return false;
            }
        });

        postCountView = (TextView) findViewById(R.id.channel_post_message_count);
        postCountView.setText(String.format(getResources().getString(R.string.channel_post_count), 0));

        addPictureButton = (ImageButton) findViewById(R.id.channel_post_add_picture);
        addPictureButton.setOnClickListener(new OnClickListener() {
            public final void onClick(final View v) {
                // Passes the current path, possibly null, under "imageUrl". The picked image
                // returns with request code 1 and result code 10.
                Intent intent = new Intent(AddChannelPostActivity.this, SetChannelAvatarActivity.class);
                intent.putExtra("imageUrl", channelImagePath);
                startActivityForResult(intent, 1);
            }
        });

        addEmoticonButton = (ImageButton) findViewById(R.id.channel_post_add_emoticon);
        addEmoticonButton.setOnClickListener(new OnClickListener() {
            public final void onClick(final View v) {
                // Showing: the keyboard is hidden at once and again after 200 ms, just before the
                // picker is made visible. Meanwhile the button shows the keyboard icon.
                if (!emoticonShown) {
                    emoticonShown = true;
                    addEmoticonButton.setBackgroundResource(R.drawable.add_post_keyboard);

                    UiUtils.hideKeyboard(AddChannelPostActivity.this);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            UiUtils.hideKeyboard(AddChannelPostActivity.this);
                            emoticonPicker.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                } else {
                    // Hiding reverses this: after 100 ms the picker is hidden and the keyboard
                    // shown, and the button gets back its emoticon icon.
                    emoticonShown = false;
                    addEmoticonButton.setBackgroundResource(R.drawable.selector_channel_post_addemoticon);

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            emoticonPicker.setVisibility(View.GONE);
                            UiUtils.showKeyboard(AddChannelPostActivity.this);
                        }
                    }, 100);
                }
            }
        });
        
        // Assigned last, but the listeners above only use it from clicks and delayed runnables,
        // which run after onCreate returns.
        emoticonPicker = (EmoticonPicker) findViewById(R.id.add_post_emoticon_picker);
        emoticonPicker.setVisibility(View.GONE);
        emoticonPicker.setEmoticonPickerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Resets the picker when the activity stops, so the screen comes back with the picker
        // closed and the emoticon icon restored.
        if (emoticonShown) {
            emoticonShown = false;
            addEmoticonButton.setBackgroundResource(R.drawable.selector_channel_post_addemoticon);
            emoticonPicker.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A new pick clears channelImageMd5 first so the load task fills it again. A null
        // "imageUrl" leaves the current image untouched.
        if ((requestCode == 1) && (resultCode == 10)) {

            channelImageMd5 = null;

            String imageUrl = data.getStringExtra("imageUrl");
            if (imageUrl != null) {
                loadChannelImage(imageUrl);
            }
        }

        // A crop result keeps channelImageMd5, since displayImage fills it only when null, and
        // reloads from the cropped file's path.
        if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {
            Bundle extras = data.getExtras();
            String path = extras.getString("path");
            loadChannelImage(path);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the image path and md5 are saved here.
        outState.putString("mChannelImagePath", channelImagePath);
        outState.putString("mChannelImageMd5", channelImageMd5);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // md5 is restored before reloading, so displayImage keeps the saved value instead of
        // taking the task's mimeType.
        channelImagePath = savedInstanceState.getString("mChannelImagePath");
        channelImageMd5 = savedInstanceState.getString("mChannelImageMd5");

        if (!StringUtils.isEmpty(channelImagePath)) {
            loadChannelImage(channelImagePath);
        }
    }

    /**
     * Starts the load task, then switches the screen into a loading state: progress shown, image
     * and its buttons hidden, posting disabled and imageLoading set. displayImage undoes this when
     * the task completes, whether or not the load succeeded.
     */
    private void loadChannelImage(String imagePath) {

        ImageLoadTask imageLoadTask = new ImageLoadTask(this, channelImageView, imagePath) {
            @Override
            protected final void onPostExecute(AvatarContent result) {
                displayImage((AvatarContent) result);
            }

            @Override
            protected final void displayImage(final AvatarContent content) {
                progressBar.setVisibility(View.GONE);
                // A null displayPath means the task could not load the image. In that case a toast
                // reports an unsupported file and channelImagePath is left unchanged.
                if (displayPath != null) {
                    cropButton.setVisibility(View.VISIBLE);
                    cancelImageButton.setVisibility(View.VISIBLE);
                    addPictureButton.setBackgroundResource(R.drawable.selector_channel_post_addpicture);
                    // Disabling add-picture keeps the post to one image until the cancel button
                    // re-enables it.
                    addPictureButton.setEnabled(false);
                    channelImageView.setVisibility(View.VISIBLE);

                    imageNotCroppable = fromCache;
                    channelImagePath = displayPath;
                    if (channelImageMd5 == null) {
                        channelImageMd5 = mimeType;
                    }
                } else {
                    // UI for image not found(not support format)
                    final String toast = AddChannelPostActivity.this.getResources().getString(R.string.avatar_file_not_support);
                    UiUtils.showToast(AddChannelPostActivity.this, toast, Toast.LENGTH_SHORT);
                }

                // Issues an implicit request to show the soft keyboard.
                messageEdit.requestFocus();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        UiUtils.showKeyboard(AddChannelPostActivity.this);
                    }
                }, 200);

                super.displayImage(content);

                // Runs on both branches, so a failed load also clears the loading flag and
                // re-enables posting if the message has text.
                imageLoading = false;
                toolbar.setPositiveButtonEnabled(messageNotEmpty && !imageLoading);
            }
        };
        imageLoadTask.execute();
        
        channelImageView.setBackgroundDrawable(null);
        progressBar.setVisibility(View.VISIBLE);
        channelImageView.setVisibility(View.GONE);
        cropButton.setVisibility(View.GONE);
        cancelImageButton.setVisibility(View.GONE);
        toolbar.setPositiveButtonEnabled(false);
        imageLoading = true;
    }

    @Override
    public final void onEmoticonSelected(final String emoticon) {
        // Inserts into whichever of the two edit fields has focus; with focus anywhere else the
        // emoticon is dropped.
        final View focusedView = getCurrentFocus();
        if (focusedView instanceof EditText) {
            if (focusedView == messageEdit) {
                EmoticonPicker.insert(messageEdit, emoticon);
            } else if (focusedView == titleEdit) {
                EmoticonPicker.insert(titleEdit, emoticon);
            }
        }
    }
}
