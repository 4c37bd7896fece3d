/*
 * Routes clicks on a post row's comment and hype buttons, using the adapter's preview flag,
 * activity, channel settings and data. In preview mode it only shows a join-channel toast. A
 * comment-image click opens the post, and any other click runs a HypeToggleTask for the post. The
 * post id comes from walking up from the clicked view to the row whose tag is a ViewHolder.
 */
package com.welbetia.ui.adapters;

import android.view.View;
import android.widget.Toast;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.adapters.PostListAdapter.ViewHolder;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.UiUtils;

final class PostClickListener implements View.OnClickListener {
    final PostListAdapter adapter;

    PostClickListener(final PostListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
	public final void onClick(final View view) {
        // A click on the comment image opens the comments, any other click toggles the hype
        final boolean onCommentClicked = view.getId() == R.id.channel_post_comments_image;

        // If user is not in the channel then prevent commenting with a toast
        if (adapter.isPreview) {
            AppLogger.logGestureEvent("click on comment or hype in post preview", PostListAdapter.class);
            UiUtils.cancelToast();
            final Toast toast = new Toast(adapter.channelActivity);
            // Any earlier toast is cancelled first. The new one keeps a default Toast's gravity
            // and x offset but raises its y offset by the custom toast's bottom-margin dimension.
            UiUtils.showToast(adapter.channelActivity, adapter.channelActivity.getString(R.string.join_channel_comment_button_toast_string),
                toast.getGravity(), toast.getXOffset(), toast.getYOffset()
                        + adapter.channelActivity.getResources().getDimensionPixelOffset(R.dimen.view_custom_toast_root_margin_bottom), 0);
        } else if (onCommentClicked) {
            AppLogger.logGestureEvent("click on post comment", PostListAdapter.class);
            AppLogger.logGestureEvent("onCommentButtonClicked", PostListAdapter.class);
            final String id = getPostId(view);
            ChannelUtils.openChannelPost(adapter.channelActivity, id, adapter.settings.uri, true);
        } else {
            AppLogger.logGestureEvent("click on hype button", PostListAdapter.class);
            AppLogger.logGestureEvent("onHypeButtonClicked", PostListAdapter.class);
            final String id = getPostId(view);
            TaskRunner.run(new HypeToggleTask(PostClickListener.this, id));
        }
    }

    private static String getPostId(View view) {
        // Climbs parents until a tag is a ViewHolder or the root is reached. At the root the tag
        // is cast anyway, so the clicked view must sit inside a row built by the adapter.
        while (!(view.getTag() instanceof ViewHolder) && view.getParent() != null) {
            view = (View) view.getParent();
        }
        final ViewHolder tag = (ViewHolder) view.getTag();
        return tag.postId;
    }
}
