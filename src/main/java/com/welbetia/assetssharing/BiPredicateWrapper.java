/*
 * Wraps a two-argument Kotlin function as an RxJava BiPredicate; completeUpload and
 * TokenUploadMapper pass the shouldRetry references through it to retry.
 */
package com.welbetia.assetssharing;

import kotlin.jvm.internal.Intrinsics;

final class BiPredicateWrapper implements io.reactivex.functions.BiPredicate {
    private final kotlin.jvm.functions.Function2 predicate;

    BiPredicateWrapper(kotlin.jvm.functions.Function2 predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object t1, Object t2) {
        // Receives the retry count and the error, and the result must be a non-null Boolean or
        // this throws.
        Object invoke = this.predicate.invoke(t1, t2);
        Intrinsics.checkExpressionValueIsNotNull(invoke, "invoke(...)");
        return ((Boolean) invoke).booleanValue();
    }
}
