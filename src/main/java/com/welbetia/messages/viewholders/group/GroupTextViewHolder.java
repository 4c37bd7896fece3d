/*
 * Shows a plain-text group message by writing into the bubble's own message body, so it adds no
 * content view and createContentView returns null.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.view.View;

import com.welbetia.model.Message2;
import com.welbetia.async.TaskException;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.image.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Viewholder for Text Messages
 */
public final class GroupTextViewHolder extends BaseMessageHolder<View> {
    public GroupTextViewHolder(Activity activity,
                               boolean incoming,
                               ImageLoader imageLoader) {
        super(activity, incoming, imageLoader);
    }

    @Override
    public final View createContentView() {
        return null;
    }

    @Override
    public final void bindMessage(DecoratedMessage item) throws TaskException {
        final Message2 data = item.message;
        // A null message leaves the body as it was.
        if (data != null) {
            final LinkifyTextView messageBody = bubble.messageBody;
            messageBody.setText(data.text);
            // The body is flagged to pass context-menu touch events through.
            messageBody.setPenetrateContextMenuTouchEvent(true);
        }
    }

    @Override
    public final void recycle() {
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }
}
