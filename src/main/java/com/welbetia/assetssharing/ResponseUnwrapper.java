package com.welbetia.assetssharing;

import b.b.x;

import retrofit2.HttpException;
import retrofit2.Response;

final class ResponseUnwrapper<T, R> implements b.b.d.g_2 {
    public static final ResponseUnwrapper INSTANCE;
    
    @Override
    public final R a(Object obj) {
        Response it= (Response<Object>) obj;
        c.c.b.i.b(it, "it");
        // 2xx responses pass through unchanged. Any other code, e.g. 404, becomes an HttpException
        // error carrying the response.
        return (R) (it.isSuccessful() ? x.b(it) : x.a((Throwable)(new HttpException((it)))));
    }
    
    ResponseUnwrapper() {
        
    }
    
    static {
        INSTANCE = new ResponseUnwrapper();
    }
}
