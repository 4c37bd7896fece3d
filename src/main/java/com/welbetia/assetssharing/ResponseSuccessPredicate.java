/*
 * Passes only responses with status exactly 200 and a non-null body. Any other 2xx code, such as
 * 204, or an empty body is filtered out.
 */
package com.welbetia.assetssharing;

import retrofit2.Response;

final class ResponseSuccessPredicate<T> implements io.reactivex.functions.Predicate {
    public static final ResponseSuccessPredicate INSTANCE;
    
    @Override
    public final boolean test(Object obj) {
        Response it = (Response) obj;
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(it, "it");
        return it.code() == 200 && it.body() != null;
    }
    
    ResponseSuccessPredicate() {
        
    }
    
    static {
        INSTANCE = new ResponseSuccessPredicate();
    }
}
