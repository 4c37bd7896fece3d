/*
 * Holds one banner record that Gson maps from JSON through the @SerializedName keys, with value
 * equality, hashing and a readable string over all five fields. Both constructors are private, so
 * no other class can call them directly. Gson can still reach the no-argument one, which fills
 * empty strings and a duration of 1, and any key missing from the JSON keeps that default.
 */
package com.welbetia.stickers.featured;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.annotations.SerializedName;

/**
 * Banner entry returned by the featured API.
 */
public final class Banner {

    @SerializedName("id")
    private final String id;
    @SerializedName("imageUrl")
    final String imageUrl;
    @SerializedName("title")
    final String title;
    @SerializedName("url")
    final String url;
    @SerializedName("duration")
    final int duration;

    private Banner(String id, String url, String imageUrl, String title) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(imageUrl, "imageUrl");
        Intrinsics.checkParameterIsNotNull(title, "title");
        this.id = id;
        this.url = url;
        this.imageUrl = imageUrl;
        // duration is not a constructor parameter, so every constructed instance starts at 1, and
        // Gson replaces it only when the JSON carries a duration key.
        this.duration = 1;
        this.title = title;
    }

    private Banner() {
        this("", "", "", "");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Banner)) {
                return false;
            }
            Banner banner = (Banner) obj;
            if (!Intrinsics.areEqual(this.id, banner.id) || !Intrinsics.areEqual(this.url, banner.url) || !Intrinsics.areEqual(this.imageUrl, banner.imageUrl) || this.duration != banner.duration || !Intrinsics.areEqual(this.title, banner.title)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String id = this.id;
        // Fields are folded in the same order and with the same 31 multiplier for each, and a null
        // field counts as 0. For example, with only id null the result starts at 0 before url is
        // added.
        int result = id != null ? id.hashCode() : 0;
        String url = this.url;
        result = result * 31 + (url != null ? url.hashCode() : 0);
        String imageUrl = this.imageUrl;
        result = result * 31 + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = result * 31 + this.duration;
        String title = this.title;
        return result * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Banner(id=");
        sb.append(this.id);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", imageUrl=");
        sb.append(this.imageUrl);
        sb.append(", duration=");
        sb.append(this.duration);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(")");
        return sb.toString();
    }
}
