/*
 * Registers lifecycle states by name, creating an ENTERING and an EXITING ModulesState for each
 * and numbering them per grouping in the order they are added. Load states go into STARTUP and
 * unload states into RUNTIME. Re-adding a name in its own grouping is ignored, while re-adding it
 * in another grouping throws IllegalStateException. getState looks states up by name and
 * direction.
 */
package com.dormelio.framework.moduleloading.states;

import com.dormelio.framework.moduleloading.states.ModulesState.Grouping;
import com.dormelio.framework.moduleloading.states.ModulesState.Status;

import java.util.HashMap;

/**
 * Keeps track of all the states from which modules can listen to
 */
public class ModulesStateClerk
{
    /**
     * Last order handed out per grouping; a missing entry means none has been handed out yet.
     */
    private HashMap<Grouping, Integer> groupingCounts = new HashMap<Grouping, Integer>();
    private HashMap<StateKey, ModulesState> states = new HashMap<StateKey, ModulesState>();

    public ModulesStateClerk()
    {
        // add the default states
        addLoadState("init");
        // Defaults get these orders: init 1 and 2 (entering, exiting), create 3 and 4, start 5 and
        // 6, attach 7 and 8 in STARTUP; detach 1 and 2 and stop 3 and 4 in RUNTIME.
        addLoadState("create");
        addLoadState("start");
        addLoadState("attach");
        addUnloadState("detach");
        addUnloadState("stop");
    }

    public ModulesState getState(String name, Status status)
    {
        // Returns null when no state was added for that name and direction.
        return states.get(new StateKey(name, status));
    }

    public void addLoadState(String stateName)
    {
        addState(stateName, Grouping.STARTUP);
    }

    public void addUnloadState(String stateName)
    {
        addState(stateName, Grouping.RUNTIME);
    }

    private  void addState(String stateName, Grouping grouping)
    {
        // ENTERING is added before EXITING, so it always gets the lower order of the pair.
        addState(stateName, Status.ENTERING, grouping);
        addState(stateName, Status.EXITING, grouping);
    }

    private  void addState(String name, Status status, Grouping grouping)
    {
        StateKey key = new StateKey(name, status);
        if (checkKeyExists(key, grouping))
        {
            // An existing state keeps its order, and the counter is not advanced.
            return;
        }

        // now we can create the new state
        states.put(key, new ModulesState(name, status, grouping, addAndGetCount(grouping)));
    }

    private  boolean checkKeyExists(StateKey key, Grouping grouping)
    {
        ModulesState state = states.get(key);

        if (state != null)
        {
            // ok to re-add state but must be in the same grouping
            state.throwExceptionIfInvalidGrouping(grouping);
            return true;
        }
        return false;
    }

    private  int addAndGetCount(Grouping grouping)
    {
        if (!groupingCounts.containsKey(grouping))
        {
            groupingCounts.put(grouping, 0);
        }
        int newCount = groupingCounts.get(grouping)+1;
        groupingCounts.put(grouping, newCount);
        return newCount;
    }
}
