/*
 * Contract for a source of module states: listeners register to hear changes, and states are
 * looked up by name and direction. The name constants match the default states that
 * ModulesStateClerk registers.
 */
package com.dormelio.framework.moduleloading.states;

import com.dormelio.framework.moduleloading.states.ModulesState.Status;

/**
 * A source of module states that listeners can register with.
 */
public interface ModulesStateSrc
{
    public static final String INIT_NAME = "init";
    public static final String CREATE_NAME = "create";
    public static final String START_NAME = "start";
    public static final String ATTACH_NAME = "attach";
    public static final String DETACH_NAME = "detach";
    public static final String STOP_NAME = "stop";

    void addStateListener(ModulesStateListener stateListener);

    ModulesState getState(String name, Status status);
}
