/*
 * Shows a plain text message inside a single bubble, wide for incoming and narrow for outgoing.
 * createView builds the bubble once and registers the linkified body with it. bind applies the
 * text scale, the bubble state and the message text, and recycle clears them.
 */
package com.welbetia.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.image.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Holder to be used to represent a group message.
 */
public final class TextMessageHolder implements BindableItem, BubbleHandler {

    private final boolean incoming;
    private final ImageLoader imageLoader;

    private LinkifyTextView bodyText;
    private BubbleHolder bubble;
    private View rootView;

    public TextMessageHolder(boolean incoming, ImageLoader imageLoader) {
        this.incoming = incoming;
        this.imageLoader = imageLoader;
    }

    @Override
    public List<View> getViews() {
        // Returns the bubble's inflated content, not the outer bubble view returned by createView.
        return Collections.singletonList(rootView);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // Incoming messages use the wide bubble layout and outgoing ones the narrow one.
        if(incoming) {
            bubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        }
        else {
            bubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }

        rootView = bubble.inflateContent(inflater, R.layout.chat_bubble_text);
        bodyText = (LinkifyTextView)rootView.findViewById(R.id.message_body);
        bodyText.setPenetrateContextMenuTouchEvent(true);
        // the body declines the long-press; the bubble's content takes it and opens the list's message menu
        rootView.setLongClickable(true);
        bubble.registerTextView(bodyText);

        return bubble.getView();
    }

    @Override
    public void bind(Object object, int position) throws TaskException {
        DecoratedMessage item = (DecoratedMessage)object;
        float textra = item.textScale.get();
        MessageViewHelper.setTextScale(bodyText, textra);
        bubble.bind(item, imageLoader);
        // The bubble side is passed along with the message and the body view to setMessageText.
        MessageViewHelper.setMessageText(item.message, bodyText, item.bubbleSide);
    }

    @Override
    public void recycle() {
        // The bubble is recycled first and then the text is cleared; bind sets both again for the
        // next item.
        bubble.recycle();
        bodyText.setText(null);
    }
}
