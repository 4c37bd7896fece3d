package com.welbetia.util.imagepicker;

import com.welbetia.util.ObjectUtils;

/**
 * One image or video entry from the MediaStore, as shown in the image picker.
 */
public final class ImagePickerItem {
    public long mediaId;
    /**
     * Path of the file; identifies the item in equals and hashCode.
     */
    public String path;
    public boolean selected;
    /**
     * MediaStore media type: image or video.
     */
    public int mediaType;
    /**
     * Position in allItems, set once at load. resetSelection uses it to find the item.
     */
    public int indexInAll;
    /**
     * Position inside its album's list. It is 0 for the item that holds the album's counts.
     */
    public int indexInAlbum;
    public String bucketId;
    public String albumName;
    /**
     * Only kept up to date on the first item of an album.
     */
    public int selectedCount;
    /**
     * Only set by getItemAt on an album's first item.
     */
    public int totalCount;

    @Override
    public int hashCode() {
       // This matches equals, which compares only path. Two items with the same path are equal
       // even if their media ids differ.
       return path.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        final boolean valid;

        if (this == o) valid = true;
        else if (o == null || getClass() != o.getClass()) valid = false;
        else {
            final ImagePickerItem imagePickerItem = (ImagePickerItem)o;
            valid = ObjectUtils.equals(path, imagePickerItem.path);
        }

        return valid;
    }

    public boolean isVideo() {
        // Any media type other than video counts as an image.
        return (mediaType == android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
    }
}
