package com.welbetia.assetssharing;

/**
 * Adapts shouldRetry(int, Throwable) to a two-argument function, taking the attempt as a Number.
 */
final class ShouldRetryFunction extends c.c.b.h implements c.c.a.c_2 {
    public static final ShouldRetryFunction INSTANCE;

    @Override
    public final Object a(Object attempt, Object error) {
        return ((Boolean)AssetUploadHelperKt.shouldRetry(((Number)attempt).intValue(), (Throwable)error));
    }

    @Override
    public final c.e.c_2 a() {
        return c.c.b.o.a(AssetUploadHelperKt.class, "alaska_prodRelease");
    }

    @Override
    public final String b() {
        return "shouldRetry";
    }

    @Override
    public final String c() {
        return "shouldRetry(ILjava/lang/Throwable;)Z";
    }

    static {
        INSTANCE = new ShouldRetryFunction();
    }
}
