/*
 * Singleton Kotlin function reference to AssetUploadHelperKt.shouldRetry, used by
 * TokenUploadMapper to decide whether the upload URL request is retried. The reflection accessors
 * give the referenced function's name, owner and signature. invoke unboxes the retry count and
 * casts the error before calling shouldRetry.
 */
package com.welbetia.assetssharing;

final class UploadRetryPredicate extends kotlin.jvm.internal.FunctionReference implements kotlin.jvm.functions.Function2 {
    public static final UploadRetryPredicate INSTANCE = new UploadRetryPredicate();

    UploadRetryPredicate() {
        super(2);
    }

    @Override
    public final String getName() {
        return "shouldRetry";
    }

    @Override
    public final kotlin.reflect.KDeclarationContainer getOwner() {
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinPackage(AssetUploadHelperKt.class, "alaska_prodRelease");
    }

    @Override
    public final String getSignature() {
        return "shouldRetry(ILjava/lang/Throwable;)Z";
    }

    @Override
    public final Object invoke(Object retryCount, Object error) {
        return AssetUploadHelperKt.shouldRetry(((Number) retryCount).intValue(), (Throwable) error);
    }
}
