/*
 * Exposes a one-argument Kotlin function as an RxJava Function; putPhotoCompletable uses it to map
 * upload errors to a replacement Completable.
 */
package com.welbetia.assetssharing;

final class MapperAdapter implements io.reactivex.functions.Function {
    private final kotlin.jvm.functions.Function1 function;

    MapperAdapter(kotlin.jvm.functions.Function1 function) {
        this.function = function;
    }

    @Override
    public final Object apply(Object t) {
        return this.function.invoke(t);
    }
}
