/*
 * Singleton Rx predicate that passes a value only when it is Boolean true.
 */
package com.welbetia.assetssharing;

final class BooleanPredicate implements io.reactivex.functions.Predicate {

    public static final BooleanPredicate INSTANCE = new BooleanPredicate();

    @Override
    public final boolean test(Object it) {
        return (Boolean) it;
    }
}
