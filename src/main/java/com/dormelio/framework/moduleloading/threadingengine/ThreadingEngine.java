package com.dormelio.framework.moduleloading.threadingengine;

import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * The ThreadingEngine is a class that is used to execute a set of Runnables, possibly
 * across several threads, waiting for all of them to complete.
 */
@ImplementedBy(ThreadingEngineImpl.class)
public interface ThreadingEngine
{
    /**
     * The method to run the list of Runnables
     *
     * @param runnables the tasks to run
     */
    void execute(List<Runnable> runnables);

    /**
     * Clears up any threads if they need to be kept reffed on, but are not longer needed.
     *
     */
    void cleanUpThreads();
}
