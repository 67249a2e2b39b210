/*
 * A Condition that also carries an optional typed value, with equality and hashing extended so
 * that two conditions match only when their inherited fields and their values both match.
 */
package com.calravik.retail.android.internal.criteria;

import com.calravik.retail.android.internal.util.Optional;

public final class ValueCondition<T> extends Condition {

    private final Optional<T> value;

    public ValueCondition(boolean inverted, Optional<T> value, Optional<String> triggerId, Optional<String> userData) {
        super(inverted, triggerId, userData);
        this.value = value;
    }

    public final Optional<T> getValue() {
        return value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes exactly means a ValueCondition never equals a plain Condition, even
        // when every inherited field matches.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ValueCondition that = (ValueCondition) o;

        // A null value field equals only another null value field.
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        // A null value adds 0, so the hash stays consistent with equals.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
