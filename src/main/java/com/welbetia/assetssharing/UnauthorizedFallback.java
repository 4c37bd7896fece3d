/*
 * Resume function for the upload flow. It receives the terminal error and returns a Flowable that
 * fails again, either with IdsTokenExpired carrying the status code or with the original error. It
 * holds no state, so one shared instance serves every flow.
 */
package com.welbetia.assetssharing;

import io.reactivex.Flowable;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.assetssharing.model.IdsTokenExpired;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit2.HttpException;

// Turns 401 and 403 responses into an expired-token error; other errors pass through.
final class UnauthorizedFallback<T, R> implements io.reactivex.functions.Function {
    public static final UnauthorizedFallback INSTANCE = new UnauthorizedFallback<>();

    UnauthorizedFallback() {
    }

    @Override
    public final Object apply(Object o) {
        Throwable cause = (Throwable) o;
        Intrinsics.checkParameterIsNotNull(cause, "cause");
        if (cause instanceof HttpException) {
            Integer[] unauthorizedCodes = {401, 403};
            Intrinsics.checkParameterIsNotNull(unauthorizedCodes, "elements");
            Intrinsics.checkParameterIsNotNull(unauthorizedCodes, "$receiver");
            // The two codes are put into a set on each call and checked against the response
            // status. For example, 403 yields IdsTokenExpired(403), while 500 falls through
            // unchanged.
            if (((Set) kotlin.collections.ArraysKt.toCollection(unauthorizedCodes, (Collection) new LinkedHashSet<>(kotlin.collections.MapsKt.mapCapacity(2))))
                    .contains(((HttpException) cause).code())) {
                return (org.reactivestreams.Publisher) Flowable.error(new IdsTokenExpired(((HttpException) cause).code()));
            }
        }
        // Non-HTTP errors, such as I/O failures, are also rethrown as they are.
        return (org.reactivestreams.Publisher) Flowable.error(cause);
    }
}
