package com.welbetia.assetssharing;

import b.b.x;

final class PassThroughSingle<T, R> implements b.b.d.g_2 {
    public static final PassThroughSingle INSTANCE = new PassThroughSingle();

    @Override
    public final Object a(Object busToken) {
        // Identity step. A value that is not an x fails with ClassCastException.
        x it = (x) busToken;
        return it;
    }
}
