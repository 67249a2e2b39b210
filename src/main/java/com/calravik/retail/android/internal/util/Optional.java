package com.calravik.retail.android.internal.util;

/**
 * A value that may be absent. {@link Present} holds one, {@link Optionals#c()} is the empty one.
 * The short names a(), b() and a(T) are the same calls as get(), isEmpty() and getOrElse(T).
 */
public abstract class Optional<T> {

    /** The value; throws when empty. */
    public abstract T get();

    public abstract boolean isEmpty();

    public final T getOrElse(T fallback) {
        return isEmpty() ? fallback : get();
    }

    public final T a() {
        return get();
    }

    public final boolean b() {
        return isEmpty();
    }

    public final T a(T fallback) {
        return getOrElse(fallback);
    }
}
