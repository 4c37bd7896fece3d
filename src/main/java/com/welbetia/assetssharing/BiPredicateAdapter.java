/*
 * Adapts a two-argument Kotlin function to an RxJava BiPredicate, so Kotlin functions can be
 * passed where RxJava expects a predicate.
 */
package com.welbetia.assetssharing;

import kotlin.jvm.internal.Intrinsics;

final class BiPredicateAdapter implements io.reactivex.functions.BiPredicate {
    private final kotlin.jvm.functions.Function2 function;

    BiPredicateAdapter(kotlin.jvm.functions.Function2 function) {
        this.function = function;
    }

    @Override
    public final boolean test(Object t1, Object t2) {
        Object invoke = this.function.invoke(t1, t2);
        Intrinsics.checkExpressionValueIsNotNull(invoke, "invoke(...)");
        // The function must return a non-null Boolean. A null result fails the check above, and
        // any other type fails this cast.
        return ((Boolean) invoke).booleanValue();
    }
}
