/*
 * Returns the list unchanged as the Iterable for concatMapIterable, so each element of an emitted
 * list is emitted on its own. A null list throws.
 */
package com.welbetia.assetssharing;

import java.util.List;

final class ListIdentityMapper<T, R> implements io.reactivex.functions.Function {
    public static final ListIdentityMapper INSTANCE;

    @Override
    public final R apply(Object obj) {
    	List list = (List) obj;
    	kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(list, "it");
        return (R) list;
    }
    
    ListIdentityMapper() {
        
    }
    
    static {
        INSTANCE = new ListIdentityMapper();
    }
}
