/*
 * Callable reference to shouldRetry(attempt, error) in the upload helper, used by
 * PutAvatarInfoMapper to decide retries. invoke unboxes any Number attempt to int and casts the
 * error. The owner, name and signature overrides describe the target for Kotlin reflection.
 */
package com.welbetia.assetssharing;

final class ShouldRetryFunction extends kotlin.jvm.internal.FunctionReference implements kotlin.jvm.functions.Function2 {
    public static final ShouldRetryFunction INSTANCE;

    ShouldRetryFunction() {
        super(2);
    }


    @Override
    public final Object invoke(Object attempt, Object error) {
        return AssetUploadHelperKt.shouldRetry(((Number)attempt).intValue(), (Throwable)error);
    }

    @Override
    public final kotlin.reflect.KDeclarationContainer getOwner() {
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinPackage(AssetUploadHelperKt.class, "alaska_prodRelease");
    }

    @Override
    public final String getName() {
        return "shouldRetry";
    }

    @Override
    public final String getSignature() {
        return "shouldRetry(ILjava/lang/Throwable;)Z";
    }

    static {
        INSTANCE = new ShouldRetryFunction();
    }
}
