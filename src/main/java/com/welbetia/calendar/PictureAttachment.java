package com.welbetia.calendar;

/**
 * A picture a group message carries: its file, its thumbnail's file and its caption.
 */
public final class PictureAttachment {
    public final String path;
    public final String thumbnailPath;
    public final String caption;

    public PictureAttachment(String path, String thumbnailPath, String caption) {
        this.path = path;
        this.thumbnailPath = thumbnailPath;
        this.caption = caption;
    }
}
