/*
 * Filter used by fetchRegId that passes a Contact2 only when its exists field is TriState.YES,
 * skipping records with any other state.
 */
package com.welbetia.assetssharing;

import com.welbetia.model.Contact2;
import com.welbetia.util.TriState;

final class IsYesPredicate<T> implements io.reactivex.functions.Predicate {
    public static final IsYesPredicate INSTANCE = new IsYesPredicate();

    @Override
    public final boolean test(Object value) {
        Contact2 contact = (Contact2) value;
        return contact.exists == TriState.YES;
    }

}
