/*
 * An RxJava Function that ignores its Integer input, beyond a non-null check, and maps it to the
 * token Single from IdsTokenProvider.fetchToken for the stored type and appliesTo.
 */
package com.welbetia.assetssharing;

import kotlin.jvm.internal.Intrinsics;

final class CacheTokenMapper<T, R> implements io.reactivex.functions.Function {
    final String type;
    final String appliesTo;

    @Override
    public final Object apply(Object obj) {
        // A non-Integer input fails this cast with a ClassCastException before any token work
        // starts.
        Integer num = (Integer) obj;
        Intrinsics.checkParameterIsNotNull(num, "it");
        return IdsTokenProvider.fetchToken(type, appliesTo);
    }

    CacheTokenMapper(String type, String appliesTo) {
        this.type = type;
        this.appliesTo = appliesTo;
    }
}
