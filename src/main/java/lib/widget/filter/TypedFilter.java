package lib.widget.filter;

import android.widget.Filter;

/**
 * A Filter whose constraint is a value of type T instead of text. Setting the value (or calling
 * filter(T)) filters in the background as Filter does; publishResults gets the same value.
 */
public abstract class TypedFilter<T> extends Filter {
    private volatile T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        filter(value);
    }

    public void filter(T constraint) {
        value = constraint;
        filter((CharSequence) null);
    }

    protected abstract FilterResults performFiltering(T constraint);

    protected abstract void publishResults(T constraint, FilterResults results);

    @Override
    protected final FilterResults performFiltering(CharSequence constraint) {
        return performFiltering(value);
    }

    @Override
    protected final void publishResults(CharSequence constraint, FilterResults results) {
        publishResults(value, results);
    }
}
