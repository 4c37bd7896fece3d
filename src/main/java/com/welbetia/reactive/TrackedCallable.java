/*
 * Adapts a Kotlin no-argument function to a Callable; each call invokes the getter again, so no
 * value is cached.
 */
package com.welbetia.reactive;

import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function0;

final class TrackedCallable implements Callable {
    private final Function0 getter;

    TrackedCallable(Function0 getter) {
        this.getter = getter;
    }

    @Override
    public final Object call() { return this.getter.invoke(); }
}
