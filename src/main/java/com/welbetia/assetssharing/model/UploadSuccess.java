/*
 * Final upload state holding a feed id and a download URL. Both are checked non-null at
 * construction and compared by value in equals.
 */
package com.welbetia.assetssharing.model;

import kotlin.jvm.internal.Intrinsics;

public final class UploadSuccess extends UploadState {
    public final String downloadUrl;
    public final String feedId;

    public UploadSuccess(String feedId, String downloadUrl) {
        Intrinsics.checkParameterIsNotNull(feedId, "feedId");
        Intrinsics.checkParameterIsNotNull(downloadUrl, "downloadUrl");
        this.feedId = feedId;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public final String toString() {
        return "UploadSuccess(feedId=" + this.feedId + ", downloadUrl=" + this.downloadUrl + ")";
    }

    @Override
    public final int hashCode() {
        int feedHash;
        int result;
        int urlHash = 0;
        if (this.feedId != null) {
            feedHash = this.feedId.hashCode();
        } else {
            feedHash = 0;
        }
        // Combined as 31 * feedHash + urlHash, consistent with the null-tolerant equals below.
        result = (feedHash * 31);
        if (this.downloadUrl != null) {
            urlHash = this.downloadUrl.hashCode();
        }
        return result + urlHash;
    }

    @Override
    public final boolean equals(Object other) {
        // Identity short-circuits; otherwise the object must be an UploadSuccess whose feed id and
        // URL are both equal.
        return this == other || ((other instanceof UploadSuccess) && Intrinsics.areEqual(this.feedId, ((UploadSuccess) other).feedId) && Intrinsics.areEqual(this.downloadUrl, ((UploadSuccess) other).downloadUrl));
    }
}
