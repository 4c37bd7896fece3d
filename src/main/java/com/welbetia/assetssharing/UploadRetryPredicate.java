package com.welbetia.assetssharing;

/**
 * Behaves like RetryPredicate and also forwards to shouldRetry. TokenUploadMapper uses this one to
 * retry the upload url request.
 */
final class UploadRetryPredicate extends c.c.b.h implements c.c.a.c_2 {
    public static final UploadRetryPredicate INSTANCE = new UploadRetryPredicate();

    UploadRetryPredicate() {
        super(2);
    }

    @Override
    public final String b() {
        return "shouldRetry";
    }

    @Override
    public final c.e.c_2 a() {
        return c.c.b.o.a(AssetUploadHelperKt.class, "alaska_prodRelease");
    }

    @Override
    public final String c() {
        return "shouldRetry(ILjava/lang/Throwable;)Z";
    }

    @Override
    public final Object a(Object obj, Object obj2) {
        return Boolean.valueOf(AssetUploadHelperKt.shouldRetry(((Number) obj).intValue(), (Throwable) obj2));
    }
}
