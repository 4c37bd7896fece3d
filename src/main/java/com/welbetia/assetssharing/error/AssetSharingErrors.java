package com.welbetia.assetssharing.error;

import io.reactivex.Single;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AssetSharingErrors {
    /**
     * Returns a one-argument function for error handling on Single. Any error reaching it comes back as
     * a failed Single holding an AssetSharingException tagged with step.
     */
    public static final <T> kotlin.jvm.functions.Function1<Throwable, Single<T>> mapToSingleError(final String step) {
        Intrinsics.checkParameterIsNotNull(step, "step");
        // Wraps the upstream error into an AssetSharingException tagged with the failing step
        final class SingleErrorMapper extends Lambda implements kotlin.jvm.functions.Function1 {
            @Override
            public final Object invoke(Object o) {
                Throwable cause = (Throwable) o;
                String message;
                // A null cause, or one with no message, falls back to "Unknown Message". The new
                // exception's message is never null.
                if (cause == null || (message = cause.getMessage()) == null) {
                    message = "Unknown Message";
                }
                Single single = Single.error(new AssetSharingException(message, cause, step));
                Intrinsics.checkExpressionValueIsNotNull(single, "Single.error(AssetSharin\u2026n Message\", cause, step))");
                return single;
            }

            SingleErrorMapper() {
                super(1);
            }
        }
        return new SingleErrorMapper();
    }

    /**
     * Same mapping as mapToSingleError, but the result is a failed io.reactivex.Completable instead of an Single.
     */
    public static final kotlin.jvm.functions.Function1<Throwable, io.reactivex.Completable> mapToCompletableError(final String step) {
        Intrinsics.checkParameterIsNotNull(step, "step");
        // Wraps the upstream error into an AssetSharingException tagged with the failing step
        final class CompletableErrorMapper extends Lambda implements kotlin.jvm.functions.Function1 {
            @Override
            public final Object invoke(Object o) {
                Throwable cause = (Throwable) o;
                String message;
                if (cause == null || (message = cause.getMessage()) == null) {
                    message = "Unknown Message";
                }
                io.reactivex.Completable completable = io.reactivex.Completable.error(new AssetSharingException(message, cause, step));
                Intrinsics.checkExpressionValueIsNotNull(completable, "Completable.error(AssetS\u2026n Message\", cause, step))");
                return completable;
            }

            CompletableErrorMapper() {
                super(1);
            }
        }
        return new CompletableErrorMapper();
    }
}
