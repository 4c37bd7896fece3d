/*
 * Fills the ten view fields of a NewVideoChatBubbleView by id lookup under the given root view,
 * and nulls them again in unbind. Every lookup is required, so the video layout must contain all
 * ten ids or construction throws.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.RoundedObservingImageView;

public class NewVideoChatBubbleView_ViewBinding<T extends NewVideoChatBubbleView> implements Unbinder {
    protected T target;

    public NewVideoChatBubbleView_ViewBinding(T target, View view) {
        this.target = target;

        // The four control views bound first are the ones the bubble's visibility group later
        // switches; the duration container bound below is the fifth.
        target.buttonPlay = Utils.findRequiredView(view, R.id.chat_video_play, "field 'buttonPlay'");
        target.buttonDownload = Utils.findRequiredView(view, R.id.chat_video_not_downloaded, "field 'buttonDownload'");
        target.buttonReload = Utils.findRequiredView(view, R.id.chat_video_reload, "field 'buttonReload'");
        // Besides the id check, the thumbnail must be a RoundedObservingImageView, or this lookup
        // throws.
        target.imageThumbnail = Utils.findRequiredViewAsType(view, R.id.chat_video_thumbnail, "field 'imageThumbnail'", RoundedObservingImageView.class);
        target.progressBar = Utils.findRequiredView(view, R.id.infinite_progress, "field 'progressBar'");
        target.textMessageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'textMessageDate'", TextView.class);
        target.containerStatus = Utils.findRequiredViewAsType(view, R.id.container_status, "field 'containerStatus'", ViewGroup.class);
        target.containerVideoTime = Utils.findRequiredViewAsType(view, R.id.container_video_time, "field 'containerVideoTime'", ViewGroup.class);
        target.chatVideoDuration = Utils.findRequiredViewAsType(view, R.id.chat_video_duration, "field 'chatVideoDuration'", TextView.class);
        target.chatVideoStatus = Utils.findRequiredViewAsType(view, R.id.chat_video_status, "field 'chatVideoStatus'", ImageView.class);
    }

    @Override public final void unbind() {
        T target = this.target;
        // The target is nulled at the end of unbind, so calling unbind twice throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.buttonPlay = null;
        target.buttonDownload = null;
        target.buttonReload = null;
        target.imageThumbnail = null;
        target.progressBar = null;
        target.textMessageDate = null;
        target.containerStatus = null;
        target.containerVideoTime = null;
        target.chatVideoDuration = null;
        target.chatVideoStatus = null;

        // Clearing the target last makes the check above fail on any further unbind call.
        this.target = null;
    }
}
