package com.calravik.retail.android.internal.scheduling;

/**
 * A unit of work for the {@link TaskQueue}. run() and a() are one call under two names: a task
 * overrides one of them, and calling either runs it.
 */
public interface Task {

    default void run() {
        a();
    }

    default void a() {
        run();
    }
}
