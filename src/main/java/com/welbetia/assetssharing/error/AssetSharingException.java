/*
 * Error type for asset-sharing work that carries the name of the failing step along with a message
 * and a cause. It subclasses Throwable with value-style equality: two instances are equal when
 * message, cause and step all match. hashCode and toString read the same three values.
 */
package com.welbetia.assetssharing.error;

import kotlin.jvm.internal.Intrinsics;

public final class AssetSharingException extends Throwable {
    public final String step;

    /**
     * super receives the message and cause first. A null step is then rejected by the Kotlin
     * parameter check, while the message and cause may be null.
     */
    public AssetSharingException(String message, Throwable cause, String step) {
        super(message, cause);
        Intrinsics.checkParameterIsNotNull(step, "step");
        this.message = message;
        this.cause = cause;
        this.step = step;
    }

    private final Throwable cause;

    private final String message;

    @Override
    public final Throwable getCause() {
        return this.cause;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }

    @Override
    public final boolean equals(Object object) {
        if (this != object) {
            if (!(object instanceof AssetSharingException)) {
                return false;
            }
            AssetSharingException assetSharingException = (AssetSharingException) object;
            return Intrinsics.areEqual(getMessage(), assetSharingException.getMessage()) && Intrinsics.areEqual(getCause(), assetSharingException.getCause()) && Intrinsics.areEqual(this.step, assetSharingException.step);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int messageHash;
        int causeHash;
        int stepHash = 0;
        String message = getMessage();
        if (message != null) {
            messageHash = message.hashCode();
        } else {
            messageHash = 0;
        }
        // Example: message null, cause null and step "a" give 0*31 = 0, then (0 + 0)*31 = 0, then
        // 0 + 97 = 97.
        int result = messageHash * 31;
        Throwable cause = getCause();
        if (cause != null) {
            causeHash = cause.hashCode();
        } else {
            causeHash = 0;
        }
        result = (result + causeHash) * 31;
        String step = this.step;
        if (step != null) {
            stepHash = step.hashCode();
        }
        return result + stepHash;
    }

    @Override
    public final String toString() {
        return "AssetSharingException(message=" + getMessage() + ", cause=" + getCause() + ", step=" + this.step + ")";
    }
}
