/*
 * Zero-argument Kotlin lambda that returns the current uploading flag; UploadingStateHolder uses
 * it as the source of its observable.
 */
package com.welbetia.assetssharing;

final class UploadingStateSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final UploadingStateSupplier INSTANCE = new UploadingStateSupplier();

    UploadingStateSupplier() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return (Boolean) UploadingStateHolder.getUploadingState().get();
    }
}
