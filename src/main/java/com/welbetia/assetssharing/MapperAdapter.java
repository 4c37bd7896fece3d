package com.welbetia.assetssharing;

/**
 * Returns whatever the wrapped function gives. putPhotoCompletable uses it to map upload errors.
 */
final class MapperAdapter implements b.b.d.g_2 {
    private final c.c.a.b_2 function;

    MapperAdapter(c.c.a.b_2 function) {
        this.function = function;
    }

    @Override
    public final Object a(Object t) {
        return this.function.a(t);
    }
}
