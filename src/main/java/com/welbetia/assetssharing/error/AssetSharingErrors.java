package com.welbetia.assetssharing.error;

import b.b.x;

import c.c.b.i;
import c.c.b.j;

public final class AssetSharingErrors {
    /**
     * Returns a one-argument function for error handling on x. Any error reaching it comes back as
     * a failed x holding an AssetSharingException tagged with step.
     */
    public static final <T> c.c.a.b_2<Throwable, x<T>> mapToSingleError(final String step) {
        i.b(step, "step");
        // Wraps the upstream error into an AssetSharingException tagged with the failing step
        final class SingleErrorMapper extends j implements c.c.a.b_2 {
            @Override
            public final Object a(Object o) {
                Throwable cause = (Throwable) o;
                String message;
                // A null cause, or one with no message, falls back to "Unknown Message". The new
                // exception's message is never null.
                if (cause == null || (message = cause.getMessage()) == null) {
                    message = "Unknown Message";
                }
                x single = x.a((Throwable) new AssetSharingException(message, cause, step));
                i.a(single, "Single.error(AssetSharin\u2026n Message\", cause, step))");
                return single;
            }

            SingleErrorMapper() {
                super(1);
            }
        }
        return (c.c.a.b_2) new SingleErrorMapper();
    }

    /**
     * Same mapping as mapToSingleError, but the result is a failed b.b.b_2 instead of an x.
     */
    public static final c.c.a.b_2<Throwable, b.b.b_2> mapToCompletableError(final String step) {
        i.b(step, "step");
        // Wraps the upstream error into an AssetSharingException tagged with the failing step
        final class CompletableErrorMapper extends j implements c.c.a.b_2 {
            @Override
            public final Object a(Object o) {
                Throwable cause = (Throwable) o;
                String message;
                if (cause == null || (message = cause.getMessage()) == null) {
                    message = "Unknown Message";
                }
                b.b.b_2 completable = b.b.b_2.a((Throwable) new AssetSharingException(message, cause, step));
                i.a(completable, "Completable.error(AssetS\u2026n Message\", cause, step))");
                return completable;
            }

            CompletableErrorMapper() {
                super(1);
            }
        }
        return (c.c.a.b_2) new CompletableErrorMapper();
    }
}
