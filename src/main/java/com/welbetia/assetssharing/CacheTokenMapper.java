package com.welbetia.assetssharing;

import c.c.b.i;

/**
 * Ignores the incoming Integer apart from its check, and maps every value to a fresh fetchToken
 * for the fixed type and appliesTo.
 */
final class CacheTokenMapper<T, R> implements b.b.d.g_2 {
    final String type;
    final String appliesTo;

    @Override
    public final Object a(Object obj) {
        Integer num = (Integer) obj;
        i.b(num, "it");
        return IdsTokenProvider.fetchToken(type, appliesTo);
    }

    CacheTokenMapper(String type, String appliesTo) {
        this.type = type;
        this.appliesTo = appliesTo;
    }
}
