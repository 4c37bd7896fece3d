package com.welbetia.assetssharing;

import c.c.b.i;

/**
 * Like BiPredicateAdapter, unwraps the function's Boolean result. A non-Boolean result throws
 * ClassCastException.
 */
final class BiPredicateWrapper implements b.b.d.d_2 {
    private final c.c.a.c_2 predicate;

    BiPredicateWrapper(c.c.a.c_2 predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean a(Object t1, Object t2) {
        Object invoke = this.predicate.a(t1, t2);
        i.a(invoke, "invoke(...)");
        return ((Boolean) invoke).booleanValue();
    }
}
