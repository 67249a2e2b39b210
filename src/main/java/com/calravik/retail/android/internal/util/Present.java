/*
 * Holds one value as a non-empty Optional; the value may be null and isEmpty() is still false.
 */
package com.calravik.retail.android.internal.util;

/**
 * An {@link Optional} holding a value. Two are equal when their values are.
 */
public final class Present<T> extends Optional<T> {
    private final T value;

    public Present(T value) {
        this.value = value;
    }

    @Override
    public final T get() {
        return value;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Only another Present can be equal, never the empty Optional.
        if (o == null || getClass() != o.getClass()) return false;
        Object other = ((Present) o).value;
        // Compares values with null in mind: two Presents holding null are equal, and hashCode
        // returns 0 for them so both agree.
        return value != null ? value.equals(other) : other == null;
    }

    @Override
    public final int hashCode() {
        return value != null ? value.hashCode() : 0;
    }
}
