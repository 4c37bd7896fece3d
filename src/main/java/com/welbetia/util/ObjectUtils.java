package com.welbetia.util;

/**
 * Equality of values that may be null.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Whether a and b are both null or equal. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
