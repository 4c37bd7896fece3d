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

    public static boolean equal(Object a, Object b) {
        return equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return equals(a, b);
    }
}
