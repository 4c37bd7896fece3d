package com.welbetia.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.TaskException;
import com.welbetia.ui.adapters.BindableItem;

/**
 * A holder of the classic bubble look for a kind of message whose classic layout is not kept: it
 * shows the message with the holder of the current look for the same kind.
 */
abstract class ClassicBubbleHolder implements BindableItem<MessageItem> {
    private final BindableItem<MessageItem> bubble;

    @SuppressWarnings("unchecked")
    ClassicBubbleHolder(BindableItem<?> bubble) {
        this.bubble = (BindableItem<MessageItem>) bubble;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        return bubble.createView(inflater, parent);
    }

    @Override
    public void bind(MessageItem item, int position) throws TaskException {
        bubble.bind(item, position);
    }

    @Override
    public void recycle() {
        bubble.recycle();
    }
}
