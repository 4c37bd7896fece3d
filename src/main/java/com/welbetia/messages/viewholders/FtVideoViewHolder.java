package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.TaskException;
import com.welbetia.model.DataStore;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.messages.MessageBubble;
import com.welbetia.ui.messages.MessageItem;

/**
 * The bubble of a video sent in a chat as a file: the file with its transfer state and actions.
 * The adapter's thumbnail cache is kept for the frames of the videos.
 */
public final class FtVideoViewHolder implements BindableItem<MessageItem> {
    private final FileTransferViewHolder fileBubble;
    final LruCache<String, Bitmap> thumbnailCache;

    public FtVideoViewHolder(Activity activity, boolean incoming, DataStore dataStore, MessageBubble.MessageActions actions,
            LruCache<String, Bitmap> thumbnailCache) {
        this.fileBubble = new FileTransferViewHolder(activity, incoming, dataStore, actions);
        this.thumbnailCache = thumbnailCache;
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
