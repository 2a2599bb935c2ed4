/*
 * A small value object whose two public flags callers may change directly; two states are equal
 * when both flags match.
 */
package com.belveria.data.filters;

import java.io.Serializable;

/**
 * State of a yes/no criterion in a filter: whether it filters at all (enabled) and, if so, the
 * value asked for (checked).
 */
public class CriteriaState implements Serializable {

    public boolean enabled;
    public boolean checked;

    public CriteriaState(boolean enabled, boolean checked) {
        this.enabled = enabled;
        this.checked = checked;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CriteriaState)) return false;
        CriteriaState other = (CriteriaState) obj;
        return this.enabled == other.enabled && this.checked == other.checked;
    }

    @Override
    public int hashCode() {
        // Gives each of the four combinations its own value from 0 to 3, e.g. enabled and not
        // checked gives 2, consistent with equals.
        return (enabled ? 2 : 0) + (checked ? 1 : 0);
    }
}
