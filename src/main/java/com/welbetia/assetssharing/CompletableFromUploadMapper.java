/*
 * Maps every UploadSuccess to an already completed Completable, so a flatMapCompletable over
 * uploads only waits for them to end. One shared INSTANCE is used, and a null item fails the null
 * check.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.UploadSuccess;

final class CompletableFromUploadMapper<T, R> implements io.reactivex.functions.Function {
    public static final CompletableFromUploadMapper INSTANCE;

    @Override
    public final R apply(Object obj) {
        UploadSuccess it = (UploadSuccess) obj;
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(it, "it");
        return (R) io.reactivex.Completable.complete();
    }

    CompletableFromUploadMapper() {
    }

    static {
        INSTANCE = new CompletableFromUploadMapper();
    }
}
