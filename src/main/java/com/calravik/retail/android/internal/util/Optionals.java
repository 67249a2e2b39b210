/*
 * Supplies one shared empty Optional whose get() throws NoSuchElementException; c() casts it to
 * any element type, which is possible because it holds no value.
 */
package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;

public final class Optionals {
    private static final Optional<Object> EMPTY = new Optional<Object>() {
        @Override
        public Object get() {
            throw new NoSuchElementException("empty Optional");
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };

    private Optionals() {
    }

    /** The empty Optional: equal only to itself. */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> c() {
        return (Optional<T>) EMPTY;
    }
}
