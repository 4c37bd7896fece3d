/*
 * Predicate that uses a Boolean as its own test result. A null value throws in the null check
 * instead of counting as false.
 */
package com.welbetia.assetssharing;

final class IsTruePredicate<T> implements io.reactivex.functions.Predicate {
    public static final IsTruePredicate INSTANCE;
    
    @Override
    public final boolean test(Object obj) {
    	Boolean value = (Boolean) obj;
    	kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(value, "it");
        return value;
    }
    
    IsTruePredicate() {
        
    }
    
    static {
        INSTANCE = new IsTruePredicate();
    }
}
