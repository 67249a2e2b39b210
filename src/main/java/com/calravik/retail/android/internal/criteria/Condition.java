package com.calravik.retail.android.internal.criteria;

import com.calravik.retail.android.internal.util.Optional;

/**
 * A segmentation condition: whether it is inverted, the trigger it belongs to and free user data.
 * Equal when all three are.
 */
public abstract class Condition {
    private final boolean inverted;
    private final Optional<String> triggerId;
    private final Optional<String> userData;

    protected Condition(boolean inverted, Optional<String> triggerId, Optional<String> userData) {
        this.inverted = inverted;
        this.triggerId = triggerId;
        this.userData = userData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Condition that = (Condition) o;
        return inverted == that.inverted && triggerId.equals(that.triggerId) && userData.equals(that.userData);
    }

    @Override
    public int hashCode() {
        int result = inverted ? 1 : 0;
        result = 31 * result + triggerId.hashCode();
        result = 31 * result + userData.hashCode();
        return result;
    }
}
