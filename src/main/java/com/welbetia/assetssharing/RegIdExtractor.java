/*
 * Final map step of fetchRegId that casts the matched record to Contact2 and returns its regId
 * field.
 */
package com.welbetia.assetssharing;

import com.welbetia.model.Contact2;

final class RegIdExtractor<T, R> implements io.reactivex.functions.Function {
    public static final RegIdExtractor INSTANCE = new RegIdExtractor();

    @Override
    public final Object apply(Object value) {
        Contact2 contact = (Contact2) value;
        return contact.regId;
    }

}
