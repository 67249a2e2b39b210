/*
 * Runs typed constraints through Filter's text-based pipeline. filter(T) stores the value under a
 * new numeric id and filters on that id's text, and both callbacks turn the id back into the
 * value. Publishing clears that id and all older ones, so the map holds only requests not yet
 * published.
 */
package lib.widget.filter;

import android.widget.Filter;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Filter whose constraint is a value of type T instead of text. Setting the value (or calling
 * filter(T)) filters in the background as Filter does; publishResults gets the same value.
 */
public abstract class TypedFilter<T> extends Filter {
    private volatile T value;
    private final AtomicLong nextRequest = new AtomicLong();
    private final TreeMap<Long, T> requests = new TreeMap<>();

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        filter(value);
    }

    public void filter(T constraint) {
        value = constraint;
        long id = nextRequest.incrementAndGet();
        synchronized (requests) {
            requests.put(id, constraint);
        }
        // The id text becomes Filter's constraint, so the third request filters on "3".
        filter(Long.toString(id));
    }

    private T valueFor(CharSequence constraint, boolean finished) {
        if (constraint == null) return value;
        synchronized (requests) {
            Long id;
            try {
                id = Long.valueOf(constraint.toString());
            } catch (NumberFormatException e) {
                // A constraint that is null, not a number, or no longer in the map falls back to
                // the latest value set.
                return value;
            }
            if (!requests.containsKey(id)) return value;
            T v = requests.get(id);
            // Publishing also clears older ids still waiting, so a late callback for one of them
            // gets the latest value instead.
            if (finished) requests.headMap(id, true).clear();
            return v;
        }
    }

    protected abstract FilterResults performFiltering(T constraint);

    protected abstract void publishResults(T constraint, FilterResults results);

    @Override
    protected final FilterResults performFiltering(CharSequence constraint) {
        return performFiltering(valueFor(constraint, false));
    }

    @Override
    protected final void publishResults(CharSequence constraint, FilterResults results) {
        publishResults(valueFor(constraint, true), results);
    }
}
