/*
 * Value type for one lifecycle state: a name plus a direction, entering or exiting, placed in a
 * grouping and given a position within it. Sorting compares grouping first, then position, while
 * equality and hashing use only name and direction.
 */
package com.dormelio.framework.moduleloading.states;

/**
 * A named state that modules pass through, ordered by grouping and then by order
 */
public class ModulesState implements Comparable<ModulesState>
{
    private String name;
    private Grouping grouping;
    /**
     * Position within the grouping, given by ModulesStateClerk from a per-grouping counter that
     * starts at 1.
     */
    private int order;
    private Status status;

    /**
     * The direction of the change
     */
    public enum Status
    {
        ENTERING,
        EXITING
    }

    /**
     * Helps determine the layering, i.e. STARTUP states are ordered before RUNTIME states
     */
    public enum Grouping
    {
        INIT,
        STARTUP,
        RUNTIME,
        SHUTDOWN
    }

    /**
     * Package-private, so states are created only by code in this package, such as
     * ModulesStateClerk.
     */
    ModulesState(String name, Status status, Grouping grouping, int order)
    {
        this.name = name;
        this.status = status;
        this.grouping = grouping;
        this.order = order;
    }

    @Override
    public int compareTo(ModulesState other)
    {
        // first compare group sorting order
        if (other.grouping != grouping)
        {
            // Enum compareTo follows declaration order, INIT < STARTUP < RUNTIME < SHUTDOWN, so a
            // STARTUP state with order 8 still sorts before a RUNTIME state with order 1.
            return grouping.compareTo(other.grouping);
        }
        // Within one grouping, orders 3 and 5 give -2, so order 3 sorts first.
        return order - other.order;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof ModulesState))
        {
            return false;
        }

        ModulesState other = (ModulesState) obj;
        return name.equals(other.name) &&
               status.equals(other.status);
    }

    @Override
    public int hashCode()
    {
        // Uses the name alone, so states equal by name and status share a hash, and the ENTERING
        // and EXITING forms of one name land in the same bucket.
        return name.hashCode();
    }

    /**
     * Used when a state is re-added; it passes only if the requested grouping is the one this
     * state was created in.
     */
    void throwExceptionIfInvalidGrouping(Grouping grouping)
    {
        if (this.grouping != grouping)
        {
            throw new IllegalStateException("Can not add "+name +" to "+grouping+" it exists in "+this.grouping);
        }
    }

    @Override
    public String toString()
    {
        return name+":"+status;
    }
}
