/*
 * Runs a batch of Runnables on a lazily created pool of two threads and blocks until every one has
 * finished. A task's failure goes to the injected ThrowableListener instead of being thrown, so
 * one failing task does not stop the wait for the rest. The pool is kept between execute calls
 * until cleanUpThreads shuts it down, and the next execute then builds a fresh one.
 */
package com.dormelio.framework.moduleloading.threadingengine;

import com.dormelio.util.event.ThrowableListener;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The Threading Engine is able to run a set of Runnables in a simple manner. It does so
 * by growing a thread pool up to 2 threads.
 */
public class ThreadingEngineImpl implements ThreadingEngine
{
    private ExecutorService executor;
    private ThrowableListener errorListener;

    @Inject
    public void initThrowableListener(ThrowableListener errorListener)
    {
        // execute calls this listener without a null check, so it must be set before any task
        // fails.
        this.errorListener = errorListener;
    }

    @Override
    public void execute(List<Runnable> runnables)
    {
        initExecutor();
        List<Future> results = new ArrayList<Future>();
        for (Runnable r : runnables)
        {
            // All tasks are submitted before any wait, so two can run at once; waiting in
            // submission order still covers every task.
            results.add(executor.submit(r));
        }
        // now that all the tasks are submitted, we'll wait for them to complete
        for (Future f : results)
        {
            try
            {
                f.get();
            }
            catch (Exception e)
            {
                // Receives the ExecutionException wrapping a task's exception, or an
                // InterruptedException, then continues with the next future.
                errorListener.exceptionThrown(e);
            }
        }
    }

    @Override
    public void cleanUpThreads()
    {
        if (executor == null)
        {
            // nothing to do!
            return;
        }
        // shutdown lets already submitted tasks finish before the threads end; clearing the field
        // makes initExecutor build a new pool on the next execute.
        executor.shutdown();
        executor = null;
    }

    private void initExecutor()
    {
        if (executor == null)
        {
            executor = Executors.newFixedThreadPool(2);
        }
    }
}
