/*
 * Callback that receives each ModulesState a source moves through.
 */
package com.dormelio.framework.moduleloading.states;

/**
 * Listens for individual Module state changes
 */
public interface ModulesStateListener
{
    void moduleStateChanged(ModulesState state);
}
