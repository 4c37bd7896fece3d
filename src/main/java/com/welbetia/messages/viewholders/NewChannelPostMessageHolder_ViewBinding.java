/*
 * Wires channel_post_container in NewChannelPostMessageHolder's view. Clicks go through
 * ButterKnife's debouncing listener to onChannelPostClick, and long clicks go to
 * onChannelPostLongClick with the pressed view. The view is kept so unbind can detach both
 * listeners.
 */
package com.welbetia.messages.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public final class NewChannelPostMessageHolder_ViewBinding implements Unbinder {
    private NewChannelPostMessageHolder target;

    private View channelPostContainerView;

    public NewChannelPostMessageHolder_ViewBinding(final NewChannelPostMessageHolder target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.channel_post_container, "method 'onChannelPostClick' and method 'onChannelPostLongClick'");
        channelPostContainerView = view;
        // DebouncingOnClickListener ignores further clicks until a re-enable it posts to the main
        // thread has run, so a quick double tap opens the post once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onChannelPostClick();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                return target.onChannelPostLongClick(p0);
            }
        });
    }

    @Override
    public final void unbind() {
        NewChannelPostMessageHolder target = this.target;
        // Unbinding twice throws, because target is set to null at the end of the first call.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Both listeners are removed so the view no longer calls into the holder.
        channelPostContainerView.setOnClickListener(null);
        channelPostContainerView.setOnLongClickListener(null);
        channelPostContainerView = null;
        this.target = null;
    }
}
