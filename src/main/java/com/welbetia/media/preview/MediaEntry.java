/*
 * Parcelable holder for three media paths: original, compressed and thumbnail. The getters for the
 * compressed and thumbnail paths run them through FileUtils2.toNativePath, while the parcel
 * carries the raw stored strings, so a round trip keeps the unconverted values.
 */
package com.welbetia.media.preview;

import android.os.Parcel;
import android.os.Parcelable;

import com.welbetia.util.FileUtils2;

public final class MediaEntry implements Parcelable {

    /**
     * Rebuilds entries through the Parcel constructor; the raw Creator is cast to the typed one.
     */
    public static final Parcelable.Creator<MediaEntry> CREATOR = (Parcelable.Creator) new Parcelable.Creator() {

        public final Object createFromParcel(Parcel parcel) {
            return new MediaEntry(parcel);
        }

        public final Object[] newArray(int size) {
            return new MediaEntry[size];
        }
    };
    public static final Companion companion = new Companion((byte) 0);
    public String originalPath;
    public String compressedPath;
    private String thumbnailPath;

    private MediaEntry() {
        // Starts every path as an empty string; the Parcel constructor then overwrites all three.
        this("", "", "");
    }

    public MediaEntry(String originalPath, String compressedPath, String thumbnailPath) {
        this.originalPath = originalPath;
        this.compressedPath = compressedPath;
        this.thumbnailPath = thumbnailPath;
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Converts the compressed media path to a native path. If the conversion fails, the
     * compressedPath is returned unchanged.
     *
     * @return String
     */
    public final String getCompressedPath() {
        try {
            return FileUtils2.toNativePath(compressedPath);
        } catch (IllegalArgumentException e) {
            return compressedPath;
        }
    }

    /**
     * Converts the thumbnail media path to a native path. If the conversion fails, the
     * thumbnailPath is returned unchanged.
     *
     * @return String
     */
    public final String getThumbnailPath() {
        try {
            return FileUtils2.toNativePath(thumbnailPath);
        } catch (IllegalArgumentException e) {
            return thumbnailPath;
        }
    }

    /**
     * Write order is original, compressed, thumbnail; the Parcel constructor reads in the same
     * order, so both must change together.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalPath);
        dest.writeString(compressedPath);
        dest.writeString(thumbnailPath);
    }

    /**
     * Any of the three read strings is null if null was written, replacing the empty defaults.
     */
    public MediaEntry(Parcel source) {
        this();
        String readString = source.readString();
        originalPath = readString;
        readString = source.readString();
        compressedPath = readString;
        readString = source.readString();
        thumbnailPath = readString;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

}
