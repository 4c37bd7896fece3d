/*
 * Handles taps on a channel post row and its child views. It reads the row's list position and
 * runs the lookup in a RetryableTask handed to TaskRunner. The task loads the feed item and its
 * channel, plus the post when the call-to-action button was tapped, all from the controller's
 * repository. It then acts on the tapped view's id: join the channel, open the call-to-action
 * link, or preview the channel. A channel or post still in the MAYBE state makes the task return
 * false, and a missing one, or a post without a call-to-action, is logged and returns true.
 */
package com.welbetia.ui.views;

import android.view.View;
import android.widget.ImageView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.FeedItem;
import com.welbetia.model.PostInfo;
import com.welbetia.async.RetryableTask;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.AvatarBinder;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;
import com.google.common.base.Optional;

public final class ChannelPostsClickListener implements View.OnClickListener {

    final ChannelPostsController controller;

    public ChannelPostsClickListener(ChannelPostsController owner) {
        controller = owner;
    }

    @Override
    public final void onClick(final View view) {
        // The position is read when the click arrives, before the task runs, and the task captures
        // it.
        final int position = controller.listView.getPositionForView(view);

        TaskRunner.run(new RetryableTask() {
            @Override
            public boolean run() throws TaskException {
                // The adapter index is the list position minus one, so one row is assumed ahead of
                // the adapter's items; tapping list position 3 reads adapter item 2.
                FeedItem item = controller.adapter.getItem(position - 1);
                Channel channel = controller.repository.getChannel(item.channelUri);
                if (channel.exists == TriState.MAYBE) {
                    return false;
                } else if (channel.exists == TriState.NO) {
                    AppLogger.logWarning("Cannot handle click on featured post since channelUri=%s does not exist", item.channelUri);
                    return true;
                } else {
                    // One listener serves the whole row and its children, so the view id picks the
                    // action.
                    if (view.getId() == R.id.join_channel) {
                        AppLogger.logGestureEvent("JoinChannel Clicked", ChannelPostsController.class);
                        AvatarBinder.joinChannel(channel, controller.activity, (ImageView) view);
                    } else if (view.getId() == R.id.channel_post_cta_button) {
                        // Get the post data
                        PostInfo postData = controller.repository.getPost(item.getPostKey());
                        if (postData.exists == TriState.MAYBE) {
                            // Not synced yet
                            return false;
                        }
                        if (postData.exists == TriState.NO) {
                            AppLogger.logWarning("Cannot click on CTA button for postId=%s since it does not exist", postData.id);
                            return true;
                        }
                        if (!ChannelUtils.hasCta(postData.cta)) {
                            AppLogger.logError("CTA button clicked for non-CTA postId=%s", postData.id);
                            return true;
                        }
                        // Reached only when the post exists and has a call-to-action.
                        ChannelUtils.openLink(ChannelUtils.getCtaLink(postData.cta), controller.activity, controller.activity.getClass());
                    } else {
                        // Otherwise preview the channel
                        AppLogger.logGestureEvent("PreviewChannel Clicked", ChannelPostsController.class);
                        ChannelUtils.previewChannel(controller.context, item.channelUri, Optional.of(ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.FeaturedChannel));
                    }
                    return true;
                }
            }
        });
    }
}
