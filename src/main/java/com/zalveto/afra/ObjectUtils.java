/*
 * Static helper class whose private constructor keeps it from being instantiated.
 */
package com.zalveto.afra;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
