package com.welbetia.ui.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.TaskException;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.image.ImageLoader;

/**
 * The classic group chat bubble of an update, a calendar event, a list or a list comment: its
 * text in a text bubble of the sender's side.
 */
public final class TextHolder implements BindableItem<DecoratedMessage> {
    private final TextMessageHolder textBubble;

    public TextHolder(Context context, boolean incoming, ImageLoader mediaLoader, ImageLoader thumbnailLoader) {
        this.textBubble = new TextMessageHolder(incoming, thumbnailLoader);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        return textBubble.createView(inflater, parent);
    }

    @Override
    public void bind(DecoratedMessage item, int position) throws TaskException {
        textBubble.bind(item, position);
    }

    @Override
    public void recycle() {
        textBubble.recycle();
    }
}
