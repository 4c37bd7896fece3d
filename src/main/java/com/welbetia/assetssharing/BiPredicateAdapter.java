package com.welbetia.assetssharing;

import c.c.b.i;

/**
 * Turns a two-argument function that returns Boolean into a boolean predicate. A non-Boolean
 * result throws ClassCastException.
 */
final class BiPredicateAdapter implements b.b.d.d_2 {
    private final c.c.a.c_2 function;

    BiPredicateAdapter(c.c.a.c_2 function) {
        this.function = function;
    }

    @Override
    public final boolean a(Object t1, Object t2) {
        Object invoke = this.function.a(t1, t2);
        i.a(invoke, "invoke(...)");
        return ((Boolean) invoke).booleanValue();
    }
}
