/*
 * Lets a one-argument Kotlin function act as an RxJava Consumer; the function's return value is
 * discarded after a non-null check.
 */
package com.welbetia.assetssharing;

import kotlin.jvm.internal.Intrinsics;

final class ConsumerAdapter implements io.reactivex.functions.Consumer {
    private final kotlin.jvm.functions.Function1 consumer;

    ConsumerAdapter(kotlin.jvm.functions.Function1 consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object t) {
        // A null return from the function throws here, so the function has to return a value such
        // as Unit.
        Intrinsics.checkExpressionValueIsNotNull(this.consumer.invoke(t), "invoke(...)");
    }
}
