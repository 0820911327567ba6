/*
 * Two nulls count as equal; otherwise the first argument's own equals decides, so a null first and
 * non-null second differ.
 */
package com.valtavel.telaouat;

/**
 * Null-safe comparisons.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
