package com.welbetia.assetssharing;

import com.welbetia.model.Contact2;

final class RegIdExtractor<T, R> implements b.b.d.g_2 {
    public static final RegIdExtractor INSTANCE = new RegIdExtractor();

    @Override
    public final Object a(Object value) {
        Contact2 contact = (Contact2) value;
        // The long regId is returned boxed, as the combiners expect a Number.
        return contact.regId;
    }

}
