/*
 * Shows a channel service picture in a chat bubble with no message body, taking a preview URL and
 * a full-resolution URL from the message context's imageInfo JSON. bindContent loads the preview
 * through the injected ImageRecycler and sizes the view from the file the URL names, or falls back
 * to a square placeholder. A click opens the full-resolution URL in
 * ChannelPostPhotoGalleryActivity, and a long press opens the context menu. recycle clears the
 * image, the stored URLs and the message.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.TaskException;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.messages.view.BbmChannelPictureView;
import com.welbetia.ui.activities.ChannelPostPhotoGalleryActivity;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageRecycler;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class NewChannelServicePictureHolder extends ChatBubbleViewHolder {

    private BbmChannelPictureView pictureView;
    private String fullResUrl;
    private DataStore dataSource;
    private final ImageRecycler imageLoader;
    private String previewUrl;
    private Message2 message;

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        pictureView = new BbmChannelPictureView(getActivity());
        ButterKnife.bind(this, pictureView);
        // Detach cleanup is off, so recycle releases the image itself.
        pictureView.getImageView().setCleanupOnDetachedFromWindow(false);
        return pictureView;
    }

    public NewChannelServicePictureHolder(Activity activity, DataStore dataSource, ImageRecycler imageLoader, boolean hideActions) {
        super(activity, hideActions);
        this.imageLoader = imageLoader;
        this.dataSource = dataSource;
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    @Override
    public final void bindContent(MessageItem item) throws TaskException {
        this.message = item.message;
        // A message whose existence is MAYBE isn't drawn yet, and the bind stops before reading
        // its context.
        if (message.exists == TriState.MAYBE) {
            return;
        }

        MessageContext context = this.dataSource.getMessageContext(this.message.contextId);

        // We use the context's image data to get the image path
        if (context.imageInfo != null) {
            // Without imageInfo nothing is set. previewUrl falls back to fullResUrl when its key
            // is absent, and a JSONException here is only logged.
            try {
                // fullResUrl is the full picture URL, it is only used when user clicks the image to see it in full
                fullResUrl = context.imageInfo.getString("fullResUrl");
                // previewUrl is the picture shown in the conversation
                if (context.imageInfo.has("previewUrl")) {
                    previewUrl = context.imageInfo.getString("previewUrl");
                } else {
                    previewUrl = fullResUrl;
                }
            } catch (JSONException ex) {
                UiLogger.logError(ex, "cannot get the channel service image path");
            }
            // A null or empty preview URL shows the placeholder.
            if (TextUtils.isEmpty(previewUrl)) {
                showPlaceholder();
            } else {
                try {
                    // The File is built before loading, so a URL that isn't an absolute file URI
                    // throws here. That case, like an unparsable URL, lands in the placeholder
                    // branch without any load.
                    File pictureFile = new File(new URI(previewUrl));
                    imageLoader.loadImage(previewUrl, pictureView.getImageView());
                    // The size is computed from the file's absolute path, not from the URI string.
                    Point size = MessageViewHelper.getChatBubbleSize(getActivity(), pictureFile.getAbsolutePath());
                    setViewSize(pictureView.getImageView(), size);
                } catch (Exception ex) {
                    UiLogger.logError(ex, "invalid picture path");
                    showPlaceholder();
                }
            }
        }
    }

    @Override
    public final boolean hidesMessageBody() {
        // The bubble's message body is always hidden; the picture is the whole content.
        return true;
    }

    @OnLongClick(R.id.message_channel_picture) boolean onImageLongClick() {
        getActivity().openContextMenu(pictureView);
        return true;
    }

    @OnClick(R.id.message_channel_picture) void onImageClicked(View v) {
        UiLogger.logGestureEvent("on Clicked", NewChannelServicePictureHolder.class);
        Context context = v.getContext();
        // The message is reported as opened before the URL checks, so this happens even when no
        // gallery opens.
        PassphraseUtil.handleMessageOpened(context, message.getPrimaryKey());
        if (context != null && !TextUtils.isEmpty(fullResUrl)) {
            // canGo is true for any non-Activity context and for an Activity that isn't finishing.
            // The gallery receives fullResUrl as the imageUri extra.
            boolean canGo = !(context instanceof Activity) || !((Activity) context).isFinishing();
            if (canGo && !TextUtils.isEmpty(fullResUrl)) {
                Intent intent = new Intent(context, ChannelPostPhotoGalleryActivity.class);
                intent.putExtra("imageUri", fullResUrl);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public final void recycle() {
        // Releases the image explicitly, since detaching the view no longer does it, then drops
        // the stored message and URLs.
        ImageRecycler.clear(pictureView.getImageView());
        pictureView.getImageView().cleanup();
        this.message = null;
        this.previewUrl = null;
        this.fullResUrl = null;
    }

    /**
     * Shows the generic picture icon in a square whose side is the maximum bubble width.
     */
    private void showPlaceholder() {
        pictureView.getImageView().setImageDrawable(ContextCompat.getDrawable(pictureView.getContext(), R.drawable.filetype_pic));
        int defaultSize = getActivity().getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_max_width);
        Point size = new Point(defaultSize, defaultSize);
        setViewSize(pictureView.getImageView(), size);
    }
}
