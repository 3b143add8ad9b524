/*
 * Tests ModuleContainer against AlphaModule and BetaModule, which fixture.properties lists and
 * which record each step into the static list RecordingModule.CALLS. JUnit makes a new test
 * instance per test, so each test gets a fresh injector and container, and the list is cleared
 * before each one. Both modules run a step at once on two threads, so checks compare the set of
 * calls within each step rather than their order.
 */
package com.dormelio.framework.moduleloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dormelio.framework.Output;
import com.dormelio.framework.moduleloading.fixture.RecordingModule;
import com.dormelio.framework.moduleloading.fixture.alpha.AlphaModule;
import com.dormelio.framework.moduleloading.fixture.beta.impl.BetaModule;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.moduleloading.states.ModulesState;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleContainerTest
{
    private Injector injector = Guice.createInjector();

    private ModuleContainer<RecordingModule> container = newContainer();

    /**
     * CALLS is static and shared by every test, so clearing it before each test keeps earlier
     * calls out of the counts.
     */
    private List<String> calls = RecordingModule.CALLS;

    @Before
    public void clearCalls()
    {
        calls.clear();
    }

    private ModuleContainer<RecordingModule> newContainer()
    {
        return injector.getInstance(new Key<ModuleContainer<RecordingModule>>() {});
    }

    private static void load(ModuleContainer<RecordingModule> container)
    {
        ClassPathModuleLocator<RecordingModule> locator = new ClassPathModuleLocator<RecordingModule>();
        locator.appendPropertiesLocation("fixture.properties");
        // Standard error is captured and dropped because the locator logs a listed module it
        // cannot find in fixture.properties.
        Output.ofErr(() -> container.loadModules(locator));
    }

    private Set<Class<?>> loadedClasses()
    {
        Set<Class<?>> loaded = new HashSet<Class<?>>();
        container.forEach(m -> loaded.add(m.getClass()));
        return loaded;
    }

    /**
     * The calls from..to as a set: one step runs on both modules at once, on two threads.
     */
    private Set<String> calls(int from, int to)
    {
        return new HashSet<String>(calls.subList(from, to));
    }

    private static Set<String> both(String step)
    {
        return new HashSet<String>(Arrays.asList("AlphaModule " + step, "BetaModule " + step));
    }

    @Test
    public void loadsModulesThroughGuiceThenStartsAndAttachesThem()
    {
        load(container);
        assertEquals(new HashSet<Class<?>>(Arrays.asList(AlphaModule.class, BetaModule.class)), loadedClasses());
        for (RecordingModule m : container)
        {
            if (m instanceof AlphaModule)
            {
                // The value "bound" shows that Alpha was built with its own bindings module.
                assertEquals("bound", ((AlphaModule) m).word);
            }
        }
        // Four calls: each module is started before any is attached, so calls 0 and 1 are the
        // starts and calls 2 and 3 the attaches.
        assertEquals(4, calls.size());
        assertEquals(both("start"), calls(0, 2));
        assertEquals(both("attach"), calls(2, 4));
    }

    @Test
    public void changedSuffixesLeaveAModuleWithoutItsBindings()
    {
        // Under this mapping the test expects Alpha to be left out, as its bindings are not found,
        // while Beta still loads.
        container.setModuleBindingMapping("Module", "Bindings");
        load(container);
        assertEquals(Collections.singleton(BetaModule.class), loadedClasses());
    }

    @Test
    public void leavesOutAModuleWhoseBindingsFail()
    {
        // the parent already binds Alpha's word, so AlphaGuiceBindings can't make a child injector
        injector = Guice.createInjector(b -> b.bindConstant().annotatedWith(Names.named("alpha")).to("parent"));
        // The container is made again from the new injector, since the field's container came from
        // the first injector.
        container = newContainer();
        load(container);
        assertEquals(Collections.singleton(BetaModule.class), loadedClasses());
    }

    @Test
    public void unloadsWithDetachThenStop()
    {
        load(container);
        // Cleared after loading so that only unload calls are counted.
        calls.clear();
        container.unloadModules();
        assertEquals(4, calls.size());
        assertEquals(both("detach"), calls(0, 2));
        assertEquals(both("stop"), calls(2, 4));
    }

    @Test
    public void runsAddedFunctorsAfterLoadStepsAndBeforeUnloadSteps()
    {
        container.addLoadFunctor("warm", m -> m.record("warm"));
        container.addUnloadFunctor("cool", m -> m.record("cool"));
        load(container);
        // Added load functors run after start and attach, so after those four calls warm fills
        // calls 4 and 5.
        assertEquals(both("warm"), calls(4, 6));
        calls.clear();
        container.unloadModules();
        // Added unload functors run before detach and stop, so cool takes the first two calls.
        assertEquals(both("cool"), calls(0, 2));

        calls.clear();
        List<ModulesState> states = new ArrayList<ModulesState>();
        container.addStateListener(states::add);
        // Runs a functor on every module again under the existing state name "warm".
        container.executeFunctor(m -> m.record("again"), "warm");
        assertEquals(both("again"), calls(0, 2));
        // The listener was added after unloading, yet its list starts with stop:EXITING, so adding
        // a listener tells it the current state first.
        assertEquals("[stop:EXITING, warm:ENTERING, warm:EXITING]", states.toString());
    }

    @Test
    public void tellsListenersEveryStateInOrder()
    {
        List<ModulesState> states = new ArrayList<ModulesState>();
        container.addStateListener(states::add);
        load(container);
        container.unloadModules();
        assertEquals("[init:ENTERING, create:ENTERING, create:EXITING, start:ENTERING, start:EXITING, "
                + "attach:ENTERING, attach:EXITING, detach:ENTERING, detach:EXITING, stop:ENTERING, stop:EXITING]",
                states.toString());
        // getState returns the very instance that the listener got, so each name and direction
        // keeps one state object.
        assertSame(states.get(3), container.getState("start", ModulesState.Status.ENTERING));

        // unload states sort after load states by grouping, though their orders are lower
        List<ModulesState> sorted = new ArrayList<ModulesState>(states);
        Collections.reverse(sorted);
        // Reversing first means only compareTo can restore the firing order, not the order of the
        // input.
        Collections.sort(sorted);
        assertEquals(states, sorted);
    }

    @Test
    public void refusesALoadStateNameForUnloading()
    {
        // "start" already names a load state, so an unload functor under that name throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> container.addUnloadFunctor("start", m -> m.record("start")));
    }

    @Test
    public void firesOneProgressEventPerFinishedTask()
    {
        // A copy-on-write list because progress events may arrive from pool threads.
        List<ProgressEvent> events = new CopyOnWriteArrayList<ProgressEvent>();
        container.addProgressListener(events::add);
        load(container);
        // 2 modules x (2 load functors + creation)
        assertProgress(events, "MLF Loading", 6);
        events.clear();
        container.unloadModules();
        // Unloading counts 2 modules x 2 steps (detach and stop) = 4 tasks.
        assertProgress(events, "MLF unloading", 4);
    }

    private static void assertProgress(List<ProgressEvent> events, String srcName, int max)
    {
        Set<Integer> expected = new HashSet<Integer>();
        // Tasks on two threads may finish in any order, so the check is on the set of progress
        // values from 1 to max plus the count; with max 4 it expects {1, 2, 3, 4} over exactly 4
        // events.
        for (int progress = 1; progress <= max; progress++)
        {
            expected.add(progress);
        }
        Set<Integer> seen = new HashSet<Integer>();
        for (ProgressEvent event : events)
        {
            assertEquals(srcName, event.getProgressSrc().getSrcName());
            assertEquals(0, event.getProgressSrc().getMin());
            assertEquals(max, event.getProgressSrc().getMax());
            seen.add(event.getProgress());
        }
        assertEquals(max, events.size());
        assertEquals(expected, seen);
    }

    @Test
    public void logsStepsAndTimingsOnlyWhenTheFlagsShow()
    {
        String quiet = Output.ofOut(() -> load(container));
        // Without the flags, loading prints no "Starting" line.
        assertFalse(quiet, quiet.contains("Starting"));

        // DebugFlag reads these system properties at each call, so setting them here turns on
        // logging of each step and of timings.
        System.setProperty("mlf.logstates", "true");
        System.setProperty("mlf.stats", "true");
        try
        {
            ModuleContainer<RecordingModule> shown = newContainer();
            String out = Output.ofOut(() -> {
                load(shown);
                shown.unloadModules();
            });
            for (String line : Arrays.asList("Starting AlphaModule", "Attaching BetaModule", "Detaching AlphaModule",
                    "Stopping BetaModule", "Loading statistics", "unloading statistics"))
            {
                assertTrue(out, out.contains(line));
            }
        }
        finally
        {
            // Clearing the properties in finally keeps these JVM-wide flags from turning on
            // logging in later tests.
            System.clearProperty("mlf.logstates");
            System.clearProperty("mlf.stats");
        }
    }
}
