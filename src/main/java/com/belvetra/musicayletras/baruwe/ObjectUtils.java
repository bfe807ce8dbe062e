package com.belvetra.musicayletras.baruwe;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
