package com.welbetia.assetssharing;

/**
 * Passes each value straight to the wrapped function and returns its result.
 */
final class FunctionAdapter implements b.b.d.g_2 {
    private final c.c.a.b_2 function;

    FunctionAdapter(c.c.a.b_2 function) {
        this.function = function;
    }

    @Override
    public final Object a(Object t) {
        return this.function.a(t);
    }
}
