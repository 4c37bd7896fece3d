/*
 * Shows a shared contact card in a chat by handing every step of the bubble's life to one
 * file-transfer bubble it creates: the view it builds, each bind to a message and each recycle go
 * straight to that bubble.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.TaskException;
import com.welbetia.model.DataStore;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.messages.MessageBubble;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.image.ImageRecycler;

/**
 * The bubble of a contact card sent in a chat: the card's file, which is accepted, declined or
 * cancelled like any file.
 */
public final class ShareContactViewHolder implements BindableItem<MessageItem> {
    /**
     * Made once in the constructor and used by every later call, so the same file bubble backs
     * this holder through all its binds and recycles.
     */
    private final FileTransferViewHolder fileBubble;

    public ShareContactViewHolder(Activity activity, DataStore dataStore, boolean incoming, ImageRecycler imageRecycler,
            MessageBubble.MessageActions actions) {
        this.fileBubble = new FileTransferViewHolder(activity, incoming, dataStore, actions);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        return fileBubble.createView(inflater, parent);
    }

    @Override
    public void bind(MessageItem item, int position) throws TaskException {
        fileBubble.bind(item, position);
    }

    @Override
    public void recycle() {
        fileBubble.recycle();
    }
}
