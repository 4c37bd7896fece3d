/*
 * Shows a shared channel post inside a chat bubble. bindContent reads the post JSON from the
 * message context and fills the title, body, channel name, verified badge and an optional image
 * grid, while the bubble's own text holds the shared note or a default. A click uses the post,
 * channel and message ids kept from the bind to open the post, provided channels are enabled; a
 * long press opens the context menu. createContentView must run first, because binding writes into
 * the post view it creates and ButterKnife attaches the click handlers there.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.messages.view.BBMChannelPostMessageView;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewChannelPostMessageHolder extends ChatBubbleViewHolder {

    /**
     * These ids and postData are written only when the message context exists, and
     * onChannelPostClick reads them later.
     */
    private String messageId;
    private DataStore dataSource;
    private BBMChannelPostMessageView postView;
    private String postId;
    private String channelUri;
    /**
     * Reset to null at every bind and replaced only when the post has images.
     */
    private CachedImage imageGrid;
    private JSONObject postData;

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        postView = new BBMChannelPostMessageView(getActivity());
        ButterKnife.bind(this, postView);
        return postView;
    }

    public NewChannelPostMessageHolder(Activity activity,
                                       DataStore dataSource,
                                       boolean hideActions) {
        // hideActions is passed to the superclass unchanged.
        super(activity, hideActions);
        this.dataSource = dataSource;
    }

    @OnClick(R.id.channel_post_container) public final void onChannelPostClick() {
        // Does nothing while channels are disabled or before any bind has stored post data.
        if (!Alaska.getMainModel().isChannelsEnabled() || postData == null) {
            return;
        }
        ChannelUtils.openChannelPost(getActivity(), postId, channelUri, false, true, messageId, postData.toString());
    }

    @OnLongClick(R.id.channel_post_container) public final boolean onChannelPostLongClick(View view) {
        // Returns true in every case, consuming the long press.
        if (view.getContext() != null) {
            getActivity().openContextMenu(view);
        }
        return true;
    }

    @Override
    public final void bindContent(MessageItem item) throws TaskException {
        final Message2 message = item.message;
        imageGrid = null;

        MessageContext messageContext = this.dataSource.getMessageContext(message.contextId);

        // Only a context whose existence is YES is shown; for any other state the bind changes
        // nothing beyond clearing imageGrid.
        if (messageContext.exists == TriState.YES) {
            messageId = message.messageId;
            // Get the shared post data
            postData = messageContext.channelPost;
            // optString yields an empty string for a missing key, so absent fields show as empty
            // text rather than failing.
            channelUri = postData.optString("channelUri");
            postId = postData.optString("postId");
            String channelName = postData.optString("channelDisplayName");
            JSONArray postImages = postData.optJSONArray("postImages");

            List<JSONObject> imagesList = new ArrayList<>();
            // optJSONArray gives null when the key is missing or isn't an array. Entries that
            // aren't objects are added to the list as null.
            if (postImages != null) {
                for (int i = 0; i < postImages.length(); ++i) {
                    imagesList.add(postImages.optJSONObject(i));
                }
            }

            final String body = postData.optString("sharedText");
            // Set the content
            final String postContent = postData.optString("postContent");
            final String title = postData.optString("postTitle");
            final boolean verified = postData.optBoolean("channelBadge", false);
            postView.getChannelPostBody().setText(postContent, TextView.BufferType.SPANNABLE);
            // Special case with title. If title is empty we hide the view.
            postView.getChannelPostTitle().setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            postView.getChannelPostTitle().setText(title, TextView.BufferType.SPANNABLE);
            postView.getChannelPostChannelName().setText(channelName, TextView.BufferType.SPANNABLE);
            // If we have images, lay out the image grid.
            if (imagesList.size() > 0) {
                // Built from the parsed image entries with the channel and post ids; its width and
                // height drive the sizing below.
                imageGrid = CachedImageFactory.create(imagesList, channelUri, postId);
                postView.getChannelPostImage().setVisibility(View.VISIBLE);
                postView.getChannelPostImage().setLimitedLengthAnimation(false);
                int width = imageGrid.width;
                int height = imageGrid.height;
                int displayWidth = ImageUtil.getMaxImageDimension(getActivity());
                // resize image if it's taller than the max image dimension
                if (height > displayWidth) {
                    // Fits the height to the limit and rounds the width up. For example, an 800 by
                    // 1200 grid with a 600 limit scales by 0.5 to 400 by 600. Only height is
                    // compared, so a wide grid keeps its size.
                    double scale = (double) displayWidth / (double) imageGrid.height;
                    width = (int) Math.ceil(scale * imageGrid.width);
                    height = displayWidth;
                }
                imageGrid.load(postView.getChannelPostImage(), null, width, height, messageId);
            } else {
                postView.getChannelPostImage().setVisibility(View.GONE);
            }

            // optString gives an empty string when sharedText is missing, so that case shows the
            // default string resource.
            if (!TextUtils.isEmpty(body)) {
                bubble.setText(body);
            } else {
                // If the shared text is empty we fall back to the default text
                bubble.messageBody.setText(R.string.shared_channel_post_default_text);
            }

            if (verified) {
                Drawable verifiedChannelDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_verified_channel);
                int channelNameSize = getActivity().getResources().getDimensionPixelSize(R.dimen.new_channel_name_text_size);
                // Bounds are (text size / intrinsic height × intrinsic width) wide by the text
                // size high. Example: size 40 and a drawable 20 high by 30 wide give bounds 60
                // wide by 40 high.
                verifiedChannelDrawable.setBounds(0,
                        0,
                        (int) (((float) channelNameSize / verifiedChannelDrawable.getIntrinsicHeight()) * verifiedChannelDrawable.getIntrinsicWidth()),
                        channelNameSize);
                // setCompoundDrawables draws with the bounds set above, so they must be set first.
                // The badge goes left of the name in right-to-left layouts and right of it
                // otherwise.
                if (getActivity().getResources().getBoolean(R.bool.is_right_to_left)) {
                    postView.getChannelPostChannelName().setCompoundDrawables(verifiedChannelDrawable, null, null, null);
                } else {
                    postView.getChannelPostChannelName().setCompoundDrawables(null, null, verifiedChannelDrawable, null);
                }
            } else {
                // Cleared explicitly because a reused view may still carry a badge from an earlier
                // verified post.
                postView.getChannelPostChannelName().setCompoundDrawables(null, null, null, null);
            }

        }

    }

    /**
     * Nothing is released here; imageGrid is only dropped at the next bind.
     */
    @Override
    public final void recycle() {

    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    @Override
    public final boolean isWideBubble() {
        // Shared posts always use a wide bubble.
        return true;
    }

}
