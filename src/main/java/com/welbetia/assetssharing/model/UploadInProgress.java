/*
 * An upload state carrying a feed id and an integer progress value, with value equality on both.
 * The constructor rejects a null feed id through a Kotlin intrinsic check. The two fields are
 * final and fixed at construction.
 */
package com.welbetia.assetssharing.model;

import kotlin.jvm.internal.Intrinsics;

public final class UploadInProgress extends UploadState {
    private final String feedId;
    private final int uploadProgress;

    public UploadInProgress(String feedId, int progress) {
        Intrinsics.checkParameterIsNotNull(feedId, "feedId");
        this.feedId = feedId;
        this.uploadProgress = progress;
    }

    @Override
    public final String toString() {
        return "UploadInProgress(feedId=" + this.feedId + ", uploadProgress=" + this.uploadProgress + ")";
    }

    @Override
    public final int hashCode() {
        String feedId = this.feedId;
        if (feedId != null) {
            // For a feed id hash h and progress 40, this gives 31h + 40. Different pairs can
            // collide, and equals tells them apart.
            return ((feedId.hashCode() * 31) + this.uploadProgress);
        }
        return ((0 * 31) + this.uploadProgress);
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = false;

        if (this != other) {
            if (!(other instanceof UploadInProgress)) {
                return result;
            }

            UploadInProgress uploadInProgress = (UploadInProgress) other;
            // areEqual treats two nulls as equal and otherwise delegates to equals.
            if (!(Intrinsics.areEqual(this.feedId, uploadInProgress.feedId))) {
                return result;
            }
            if (!(this.uploadProgress == uploadInProgress.uploadProgress)) {
                return result;
            }
        }

        return true;
    }
}
