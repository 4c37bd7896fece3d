package com.welbetia.util.upload;

import android.support.v4.util.Pair;

import com.zennonix.app.Alaska;
import com.welbetia.util.group.PictureUploadTask;

import java.util.List;

/**
 * Prepares pictures for the older way of sharing them in a group chat: makes each picture's
 * thumbnail and hands the picture, thumbnail and caption to the callback, which sends them.
 */
public final class LegacyPictureUploadTask implements Runnable {

    public interface Callback {
        void onPictureUploaded(String path, String thumbnailPath, String caption);
    }

    private final List<Pair<String, String>> attachments;
    private final Callback callback;

    public LegacyPictureUploadTask(List<Pair<String, String>> attachments, Callback callback) {
        this.attachments = attachments;
        this.callback = callback;
    }

    @Override
    public void run() {
        for (Pair<String, String> attachment : attachments) {
            String thumbnailPath = PictureUploadTask.createThumbnail(Alaska.getInstance(), attachment.first);
            callback.onPictureUploaded(attachment.first, thumbnailPath, attachment.second);
        }
    }
}
