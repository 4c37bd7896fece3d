/*
 * Shows one piece of ephemeral content full screen, either a picture from a file or a text
 * message, and lets other code drive and end the viewing from outside. The two start methods pack
 * the content into intent extras and set the static active flag. stop and updateProgress send more
 * intents to the same activity; because of the clear-top and single-top flags, a running instance
 * receives them in onNewIntent. onCreate picks the text or picture layout by whether a text extra
 * is present, marks the id viewed and locks the screen orientation. Decoded pictures go into a
 * static cache keyed by that id, which outlives each instance until clear or remove drops entries.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zennonix.app.AppLogger;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Conversation2;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.Message2;
import com.welbetia.ui.CachedImage;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.TextBubbleHolder;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.image.ImageUtil;

import java.util.HashMap;

public class EphemeralViewActivity extends Activity {

    /**
     * Set by either start method and cleared when a stop intent reaches onNewIntent or the viewer
     * finishes. While it is false, stop and updateProgress send nothing.
     */
    private static boolean active = false;
    /**
     * imageView is set only in the picture branch and textBubble only in the text branch, so one
     * of them stays null; onDestroy checks both.
     */
    private ObservingImageView imageView;
    private TextBubbleHolder textBubble;
    private ProgressBar progressBar;
    /**
     * Holds the id from the most recent onCreate, is reset to "" by clear, and is static so it can
     * be read after the activity is gone.
     */
    private static String currentId;
    /**
     * Keyed by the conversation id that both start methods put in the image.id extra. A cache hit
     * for an id skips decoding entirely, so a later open with the same id shows the cached picture
     * whatever path it was given.
     */
    private static HashMap<String, AvatarContent> avatarCache = new HashMap<String, AvatarContent>();

    public static String getCurrentId() {
        return currentId;
    }

    /**
     * Sends no text extra, so onCreate takes the picture branch. active is set as soon as the
     * launch is requested, before the activity is created.
     */
    public static void start(Context context, FileTransfer file, Conversation2 conversation) {
        Intent intent = new Intent(context, EphemeralViewActivity.class);
        // If an instance is already running in the task, anything above it is cleared and it gets
        // this intent in onNewIntent instead of a second instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EphemeralImageActivity.extra.suggested.filename", file.suggestedFilename);
        intent.putExtra("EphemeralImageActivity.extra.image.path", file.path);
        intent.putExtra("EphemeralImageActivity.extra.image.id", conversation.id);
        context.startActivity(intent);
        active = true;
    }

    public static void start(Context context, MessageItem message, Conversation2 conversation) {
        Intent intent = new Intent(context, EphemeralViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The text is read from the message data under "message". The scale factor is the current
        // value of the observable, and the priority travels as a string that onCreate parses back
        // with Priority.fromString.
        intent.putExtra("EphemeralImageActivity.extra.Text.String", message.message.data.optString("message"));
        intent.putExtra("EphemeralImageActivity.extra.scale_factor", message.scaleFactor.get());
        intent.putExtra("EphemeralImageActivity.extra.Sender.uri", message.message.senderUri);
        intent.putExtra("EphemeralImageActivity.extra.image.id", conversation.id);
        intent.putExtra("EphemeralImageActivity.extra.Priority", message.message.priority.toString());
        context.startActivity(intent);
        active = true;
    }

    /**
     * Asks a running instance to finish.
     */
    public static void stop(Context context) {
        // Does nothing unless a start call has set active and nothing has cleared it since.
        if (active) {
            Intent intent = new Intent(context, EphemeralViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EphemeralImageActivity.extra.stop", true);
            context.startActivity(intent);
        }
    }

    /**
     * initialValue becomes the bar's maximum and updatedValue its progress, so updateProgress(ctx,
     * 3, 10) shows 3 of 10. onNewIntent ignores the update unless initialValue is above zero.
     */
    public static void updateProgress(Context context, int updatedValue, int initialValue) {
        if (active) {
            Intent intent = new Intent(context, EphemeralViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EphemeralImageActivity.extra.view.time", initialValue);
            intent.putExtra("EphemeralImageActivity.extra.remaining.time", updatedValue);
            context.startActivity(intent);
        }
    }

    /**
     * Leaves currentId as "" rather than null.
     */
    public static void clear() {
        avatarCache.clear();
        currentId = "";
    }

    /**
     * After removal, the next open for this id decodes its path again.
     */
    public static void remove(String imageId) {
        if (avatarCache.get(imageId) != null) {
            avatarCache.remove(imageId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keep the ephemeral content out of screenshots and the recents preview
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        String text = getIntent().getStringExtra("EphemeralImageActivity.extra.Text.String");
        String id = getIntent().getStringExtra("EphemeralImageActivity.extra.image.id");
        String priority = getIntent().getStringExtra("EphemeralImageActivity.extra.Priority");
        currentId = id;
        // A missing or empty text extra selects the picture layout; this includes a text start
        // whose message text is empty.
        if (TextUtils.isEmpty(text)) {
            setContentView(R.layout.activity_ephemeral_image);
            imageView = (ObservingImageView)findViewById(R.id.image_view);
            String suggestedFilename = getIntent().getStringExtra("EphemeralImageActivity.extra.suggested.filename");
            String path = getIntent().getStringExtra("EphemeralImageActivity.extra.image.path");
            InlineImageTextView caption = (InlineImageTextView)findViewById(R.id.ephemeral_caption_field);
            // With a filename present, the id is marked viewed here. On a cache hit this is the
            // only marking; a cache miss marks it again after decoding.
            if (!TextUtils.isEmpty(suggestedFilename)) {
                caption.setVisibility(View.VISIBLE);
                caption.setText(suggestedFilename);
                Alaska.getMainModel().markEphemeralViewed(id);
            }
            else {
                caption.setVisibility(View.GONE);
            }
            if (avatarCache.get(id) != null) {
                imageView.setObservableImage(avatarCache.get(id));
            }
            else {
                try {
                    // Animated GIFs are wrapped through CachedImage.fromPath. Other files are
                    // decoded as one bitmap bounded by the window size with CENTER_INSIDE scaling.
                    if (ImageUtil.isAnimatedGif(path)) {
                        AvatarContent image = new AvatarContent(CachedImage.fromPath(path));

                        avatarCache.put(id, image);
                        imageView.setObservableImage(image);
                    }
                    else {
                        Point windowSize = new Point();
                        getWindowManager().getDefaultDisplay().getSize(windowSize);
                        Bitmap hqImage = ImageUtil.decodeOrientedBitmapSimple(path, windowSize, ImageView.ScaleType.CENTER_INSIDE);
                        // A null bitmap leaves the view empty and caches nothing, so the next open
                        // for this id tries to decode again.
                        if(hqImage != null) {
                            AppLogger.logInfo("ImageViewerActivity %s", String.format("Bitmap size is (%dW x %dH)", hqImage.getWidth(), hqImage.getHeight()));
                            AvatarContent image = new AvatarContent(getResources(), hqImage);

                            avatarCache.put(id, image);
                            imageView.setObservableImage(image);
                        }
                    }
                } catch (OutOfMemoryError oome) {
                    AppLogger.logError("BBM unable to load image - OOM", oome);
                } catch (Exception e) {
                    AppLogger.logError(e);
                }
                Alaska.getMainModel().markEphemeralViewed(id);
            }
        }
        else {
            setContentView(R.layout.activity_ephemeral_text);
            // Falls back to a scale of 1 when the extra is missing.
            float scaleFactor = getIntent().getFloatExtra("EphemeralImageActivity.extra.scale_factor", 1);
            String uri = getIntent().getStringExtra("EphemeralImageActivity.extra.Sender.uri");
            textBubble = new TextBubbleHolder(this, true);
            LinearLayout textViewGroup = ((LinearLayout)findViewById(R.id.ephemeral_text_field));
            textViewGroup.addView(textBubble.createView(getLayoutInflater(), textViewGroup));
            // Rebuilds a minimal message from the extras (text, sender and priority) so the shared
            // text bubble can render it as an incoming message at position 0.
            Message2 message = new Message2();
            message.text = text;
            message.senderUri = uri;
            message.priority = Message2.Priority.fromString(priority);
            ObservableValue<Float> scaleFactorObservable = new ObservableValue<>(scaleFactor);
            MessageItem messageItem = new MessageItem(message, false, false, false, false, ChatActivityConfig.BubbleSide.INCOMING, scaleFactorObservable);
            textBubble.bind(messageItem, 0);
            // The header is hidden only if the layout contains it. INVISIBLE keeps the space it
            // takes up.
            View header = findViewById(R.id.message_header);
            if (header != null) {
                header.setVisibility(View.INVISIBLE);
            }
            Alaska.getMainModel().markEphemeralViewed(id);
        }

        // Both layouts are looked up for the same countdown bar, which onNewIntent updates.
        progressBar = (ProgressBar) findViewById(R.id.countdown_progress);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Lock the screen to its current orientation
        int rotation = wm.getDefaultDisplay().getRotation();
        // Maps the current rotation to a fixed orientation. In landscape, ROTATION_90 gives
        // LANDSCAPE and any other rotation, such as 270, gives REVERSE_LANDSCAPE. In portrait,
        // ROTATION_0 gives PORTRAIT and any other rotation, such as 180, gives REVERSE_PORTRAIT.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(rotation == Surface.ROTATION_90) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else {
            if(rotation == Surface.ROTATION_0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean stop = intent.getBooleanExtra("EphemeralImageActivity.extra.stop", false);
        // A stop intent clears active before finishing so later stop and updateProgress calls send
        // nothing. It carries no time extras, so the progress step below reads -1 and skips.
        if (stop) {
            active = false;
            finish();
        }

        int initialValue = intent.getIntExtra("EphemeralImageActivity.extra.view.time",-1);
        int updatedValue = intent.getIntExtra("EphemeralImageActivity.extra.remaining.time", -1);
        // Applies only when a positive view time was sent; the remaining time is set as progress
        // and the view time as the maximum.
        if (initialValue > 0) {
            progressBar.setProgress(updatedValue);
            progressBar.setMax(initialValue);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a real finish clears active; a destroy for other reasons, such as a configuration
        // change, leaves it set.
        if (isFinishing()) {
            active = false;
        }
        // Releases whichever view the chosen branch created and nulls it so a second destroy does
        // nothing.
        if (imageView != null) {
            imageView.cleanup();
            imageView = null;
        }
        if (textBubble != null) {
            textBubble.recycle();
            textBubble = null;
        }
        super.onDestroy();
    }
}
