package com.calravik.retail.android.internal.scheduling;

/**
 * Runs tasks one after another on one worker thread. a(Task) is submit, a() is hasPendingTasks.
 */
public interface TaskQueue {

    void submit(Task task);

    void enqueue(Task task);

    /** Whether a task is queued or running. */
    boolean hasPendingTasks();

    default void a(Task task) {
        submit(task);
    }

    default boolean a() {
        return hasPendingTasks();
    }
}
