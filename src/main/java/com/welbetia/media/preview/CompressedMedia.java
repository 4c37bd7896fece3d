/*
 * Immutable record pairing a source path with a target path, a list position and a compressed
 * flag.
 */
package com.welbetia.media.preview;

import android.text.TextUtils;

import com.welbetia.media.VideoFileUtil;

public final class CompressedMedia {
    public final String sourcePath;
    public final String targetPath;
    public final int position;
    public final boolean isCompressed;

    public CompressedMedia(String sourcePath, String targetPath, int position, boolean isCompressed) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.position = position;
        this.isCompressed = isCompressed;
    }

    /**
     * Playable only for a nonempty source path that VideoFileUtil recognises as video, which opens
     * the file to check.
     */
    public boolean isPlayable() {
        return !TextUtils.isEmpty(sourcePath) && VideoFileUtil.isVideoFile(sourcePath);
    }
}
