/*
 * Passes a response through when Retrofit reports it as successful, meaning status 200 to 299.
 * Otherwise it returns a failing Single with an HttpException that carries the response, so
 * callers see non-2xx replies as errors.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import retrofit2.HttpException;
import retrofit2.Response;

final class ResponseUnwrapper<T, R> implements io.reactivex.functions.Function {
    public static final ResponseUnwrapper INSTANCE;
    
    @Override
    public final R apply(Object obj) {
        Response it= (Response<Object>) obj;
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(it, "it");
        return (R) (it.isSuccessful() ? Single.just(it) : Single.error(new HttpException((it))));
    }
    
    ResponseUnwrapper() {
        
    }
    
    static {
        INSTANCE = new ResponseUnwrapper();
    }
}
