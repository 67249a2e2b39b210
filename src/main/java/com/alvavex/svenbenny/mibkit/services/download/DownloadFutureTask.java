/*
 * FutureTask wrapping a DownloadRunnable with a 64-bit priority, where higher values order first
 * and equality follows the wrapped runnable.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.concurrent.FutureTask;

public class DownloadFutureTask extends FutureTask<Void> implements Comparable {
    DownloadRunnable task;
    long priority;

    @Override
    public int compareTo(final Object o) {
        DownloadFutureTask task = (DownloadFutureTask) o;
        // The order is reversed: a larger priority compares as smaller, so it sorts ahead.
        if (this.priority < task.priority) {
            return 1;
        } else if (this.priority > task.priority) {
            return -1;
        }
        return 0;
    }

    public DownloadFutureTask(final DownloadRunnable runnable, final long priority) {
        super(runnable, null);
        this.task = runnable;
        this.priority = priority;
    }

    /**
     * Stores the priority in the upper 32 bits, keeping the lower 32 bits.
     */
    public final void setPriority(final int newPriority) {
        // For example, priority 0x0000000500000007 with setPriority(9) gives 0x0000000900000007,
        // and getPriority then returns 9.
        this.priority = (long) newPriority << 32 | this.priority & (1L << 32) - 1L;
    }

    public final int getPriority() {
        // The mask keeps the upper 32 bits as an unsigned value and the cast restores the sign, so
        // -1 round-trips.
        return (int) (this.priority >> 32 & (1L << 32) - 1L);
    }

    public boolean equals(Object source) {
        if (this == source) {
            return true;
        } else if (source != null && this.getClass() == source.getClass()) {
            DownloadFutureTask target = (DownloadFutureTask) source;
            // Two futures for the same runnable are equal whatever their priorities.
            return this.task.equals(target.task);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.task.hashCode();
    }

    public String toString() {
        return "DownloadFutureTask{mRunnable=" + this.task + ", mPriority=" + this.priority + '}';
    }
}
