/*
 * An immutable description of one playable video (type, id, URL, ad tag, duration) that can be
 * passed through an Android Parcel. Each newly built instance gets a random playUUID to tag one
 * playback, and a parcel round trip keeps that UUID, so the rebuilt copy reports the same
 * playback.
 */
package com.jalsafen.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class Video implements Parcelable {

    public enum Type {
        LIVE_STREAMING_HLS,
        VOD_HLS,
        NORMAL_VIDEO
    }

    public final Type type;
    public final long id;
    public final String url;
    public final String adsTag;
    public final long duration;

    /**
     * Set from a fresh random UUID in the public constructor, so two Videos built from identical
     * arguments still differ here.
     */
    public final String playUUID;

    public Video(Type type, long id, String url, String adsTag, long duration) {
        this.type = type;
        this.id = id;
        this.url = url;
        this.adsTag = adsTag;
        this.duration = duration;
        this.playUUID = UUID.randomUUID().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its enum ordinal, with -1 for null. Reading it back depends on
        // the constants keeping the same order, because reordering Type would turn stored ordinals
        // into different types.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeLong(this.id);
        dest.writeString(this.url);
        dest.writeString(this.adsTag);
        dest.writeLong(this.duration);
        dest.writeString(playUUID);
    }

    /**
     * The fields must be read in exactly the order writeToParcel wrote them: type, id, url,
     * adsTag, duration, UUID.
     */
    protected Video(Parcel in) {
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.id = in.readLong();
        this.url = in.readString();
        this.adsTag = in.readString();
        this.duration = in.readLong();
        String tmpPlayUUID = in.readString();
        // A null UUID string from the parcel is replaced by a new random one, so playUUID is never
        // null.
        playUUID = tmpPlayUUID == null ? UUID.randomUUID().toString() : tmpPlayUUID;
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
