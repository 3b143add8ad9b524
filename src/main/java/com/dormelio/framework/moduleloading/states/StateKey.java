/*
 * Pairs a state name with its Status so that one name gives two distinct map keys, one for
 * entering and one for exiting.
 */
package com.dormelio.framework.moduleloading.states;

import com.dormelio.framework.moduleloading.states.ModulesState.Status;

/**
 * The key under which ModulesStateClerk keeps a state: its name and direction.
 */
class StateKey
{
    private String name;

    private Status status;

    StateKey(String name, Status status)
    {
        this.name = name;
        this.status = status;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof StateKey))
        {
            return false;
        }
        StateKey other = (StateKey) obj;
        // Both parts must match, and the name must be non-null, or equals throws
        // NullPointerException.
        return name.equals(other.name) && status == other.status;
    }

    @Override
    public int hashCode()
    {
        // Equal keys always give equal hashes, since both parts are hashed the same way each time.
        return name.hashCode() * 31 + status.hashCode();
    }
}
