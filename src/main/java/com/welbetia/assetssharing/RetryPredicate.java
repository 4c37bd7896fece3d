package com.welbetia.assetssharing;

/**
 * Two-argument function that forwards a retry count and an error to shouldRetry. completeUpload
 * uses it for the download url request.
 */
final class RetryPredicate extends c.c.b.h implements c.c.a.c_2 {
    public static final RetryPredicate INSTANCE = new RetryPredicate();

    RetryPredicate() {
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
