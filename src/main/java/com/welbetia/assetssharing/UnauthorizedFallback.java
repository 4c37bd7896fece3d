package com.welbetia.assetssharing;

import b.b.h_2;

import c.c.b.i;

import com.welbetia.assetssharing.model.IdsTokenExpired;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit2.HttpException;

// Turns 401 and 403 responses into an expired-token error; other errors pass through.
final class UnauthorizedFallback<T, R> implements b.b.d.g_2 {
    public static final UnauthorizedFallback INSTANCE = new UnauthorizedFallback<>();

    UnauthorizedFallback() {
    }

    @Override
    public final Object a(Object o) {
        Throwable cause = (Throwable) o;
        i.b(cause, "cause");
        if (cause instanceof HttpException) {
            // Both codes map to IdsTokenExpired carrying the original code. Any other status, such
            // as 404 or 500, is passed on unchanged.
            Integer[] unauthorizedCodes = {401, 403};
            i.b(unauthorizedCodes, "elements");
            i.b(unauthorizedCodes, "$receiver");
            if (((Set) c.a.b_2.a(unauthorizedCodes, (Collection) new LinkedHashSet<>(c.a.q.a(2))))
                    .contains(((HttpException) cause).code())) {
                return (org.a.b_2) h_2.a((Throwable) new IdsTokenExpired(((HttpException) cause).code()));
            }
        }
        // Errors other than HttpException, such as IOException, are re-emitted as they are.
        return (org.a.b_2) h_2.a(cause);
    }
}
