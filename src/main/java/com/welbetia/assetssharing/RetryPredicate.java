/*
 * Kotlin function reference to AssetUploadHelperKt.shouldRetry, held as a singleton so that
 * completeUpload can pass it to retry through BiPredicateWrapper. getName, getOwner and
 * getSignature describe the referenced function for Kotlin reflection. invoke unboxes the count
 * and casts the error before delegating.
 */
package com.welbetia.assetssharing;

final class RetryPredicate extends kotlin.jvm.internal.FunctionReference implements kotlin.jvm.functions.Function2 {
    public static final RetryPredicate INSTANCE = new RetryPredicate();

    RetryPredicate() {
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
