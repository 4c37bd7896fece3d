/*
 * Background task that flips the like state of one post. It looks the post up by id in the
 * adapter's post source, then sends a like request built from the channel uri.
 */
package com.welbetia.ui.adapters;

import com.welbetia.model.ChannelPost2;
import com.welbetia.model.DataStore;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.util.TriState;

final class HypeToggleTask implements Task2 {
    final PostClickListener clickListener;

    final String postId;

    HypeToggleTask(final PostClickListener clickListener, final String id) {
        this.clickListener = clickListener;
        postId = id;
    }

    @Override
    public boolean run() throws TaskException {
        boolean succeeded = false;
        final ChannelPost2 post = (ChannelPost2) clickListener.adapter.postSource.get(postId);
        // A post whose existence is still MAYBE is skipped and run returns false. Otherwise the
        // request carries !liked, so a liked post gets an unlike request.
        if (post.exists != TriState.MAYBE) {
            clickListener.adapter.repository.send(DataStore.AppRequestFactory.createLikeRequest(clickListener.adapter.settings.uri, !post.liked, postId));
            succeeded = true;
        }
        return succeeded;
    }
}
