/*
 * Exposes a one-argument Kotlin function as an RxJava Function, passing the input in and the
 * result out unchanged.
 */
package com.welbetia.assetssharing;

final class FunctionAdapter implements io.reactivex.functions.Function {
    private final kotlin.jvm.functions.Function1 function;

    FunctionAdapter(kotlin.jvm.functions.Function1 function) {
        this.function = function;
    }

    @Override
    public final Object apply(Object t) {
        return this.function.invoke(t);
    }
}
