/*
 * Tests the engine that runs a list of Runnables on pool threads. It checks that tasks run at the
 * same time, that a failing task is logged to standard error rather than thrown, and that a new
 * pool is made after cleanUpThreads.
 */
package com.dormelio.framework.moduleloading.threadingengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.framework.Output;
import com.google.inject.Guice;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadingEngineImplTest
{
    private ThreadingEngine engine = Guice.createInjector().getInstance(ThreadingEngine.class);

    private AtomicInteger ran = new AtomicInteger();

    @Test
    public void runsTasksOnTwoThreadsAndLogsAFailedOne()
    {
        // The barrier opens only when both meet tasks wait at once, so ran reaches 2 only if they
        // run in parallel. The 5-second timeout makes a single-thread run fail rather than hang.
        CyclicBarrier bothRunning = new CyclicBarrier(2);
        Runnable meet = () -> {
            try
            {
                bothRunning.await(5, TimeUnit.SECONDS);
                ran.incrementAndGet();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        };
        Runnable fail = () -> {
            throw new IllegalStateException("boom");
        };
        // The failing task comes first yet does not stop the other two, and ran is checked right
        // after execute returns.
        String err = Output.ofErr(() -> engine.execute(Arrays.asList(fail, meet, meet)));
        assertEquals(2, ran.get());
        assertTrue(err, err.contains("boom"));
    }

    @Test
    public void makesANewPoolAfterCleanUp()
    {
        engine.execute(Collections.singletonList(ran::incrementAndGet));
        engine.cleanUpThreads();
        engine.execute(Collections.singletonList(ran::incrementAndGet));
        // The second execute still runs, so after cleanup the engine builds a fresh pool.
        assertEquals(2, ran.get());
    }
}
