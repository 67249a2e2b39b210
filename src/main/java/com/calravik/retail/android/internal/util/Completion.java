package com.calravik.retail.android.internal.util;

/**
 * Called once when a piece of work has finished. onComplete() and a() are one call under two
 * names: an implementation overrides one of them, and calling either runs it.
 */
public interface Completion {

    default void onComplete() {
        a();
    }

    default void a() {
        onComplete();
    }
}
