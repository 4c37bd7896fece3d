package com.welbetia.assetssharing;

import c.c.b.i;

/**
 * Calls the wrapped function for each value and discards its result.
 */
final class ConsumerAdapter implements b.b.d.f_2 {
    private final c.c.a.b_2 consumer;

    ConsumerAdapter(c.c.a.b_2 consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void a(Object t) {
        i.a(this.consumer.a(t), "invoke(...)");
    }
}
