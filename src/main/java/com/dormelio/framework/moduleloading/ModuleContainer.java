/*
 * Creates modules from the classes a locator returns and drives them through named lifecycle
 * states. Each module is built by a child Guice injector when a bindings class derived from its
 * class name exists, and by the shared injector otherwise. In each step, every module becomes a
 * runnable that the execution monitor wraps for progress events and the threading engine runs.
 * State listeners are told when the step is entered and exited. With the defaults, loading runs
 * create, start, attach and unloading runs detach, stop, and each functor run is timed for the
 * statistics summary. All four injected init methods must have run before loadModules.
 */
package com.dormelio.framework.moduleloading;

import com.dormelio.framework.moduleloading.states.ModulesState;
import com.dormelio.framework.moduleloading.states.ModulesStateClerk;
import com.dormelio.framework.moduleloading.states.ModulesStateListener;
import com.dormelio.framework.moduleloading.states.ModulesStateSrc;
import com.dormelio.framework.moduleloading.threadingengine.ThreadingEngine;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleContainer<T extends Module> implements ModulesStateSrc,
        Iterable<T>
{

    /**
     * Enables a log line as each module is started, attached, detached or stopped.
     */
    public static final DebugFlag LOG_APP_STATES = DebugFlag.get("mlf.logstates");

    private String bindingSuffix = "GuiceBindings";

    private String moduleSuffix = "Module";

    /**
     * Last state passed to updateState, replayed to each newly added state listener; it starts as
     * init/ENTERING.
     */
    private ModulesState modulesState;

    private ModulesStateClerk stateClerk;

    /**
     * Run in registration order while loading; copy-on-write, so a run iterates a snapshot.
     */
    private List<StateFunctorPair<T>> loadFunctors = new CopyOnWriteArrayList<StateFunctorPair<T>>();

    /**
     * Kept in reverse registration order because addUnloadFunctor inserts at the front.
     */
    private List<StateFunctorPair<T>> unloadFunctors = new CopyOnWriteArrayList<StateFunctorPair<T>>();

    /**
     * Grows with every executeFunctor call and nothing in this class clears it, so a summary sees
     * load and unload runs alike.
     */
    private List<FunctorRunnable<T>> performanceLog = new LinkedList<FunctorRunnable<T>>();

    private Injector injector;

    /**
     * Task that runs one functor on one module and records how long it took.
     */
    private static class FunctorRunnable<T extends Module> implements Runnable
    {

        private T instance;

        private ModuleFunctor<T> functor;

        private long elapsed;

        public FunctorRunnable(T inst, ModuleFunctor<T> func)
        {
            instance = inst;
            functor = func;
        }

        @Override
        public void run()
        {
            // elapsed first holds the start time and then the difference; it stays 0 if the task
            // never ran.
            elapsed = System.currentTimeMillis();
            functor.execute(instance);
            elapsed = System.currentTimeMillis() - elapsed;
        }
    }

    /**
     * Copy-on-write, so creation tasks can add modules even if the engine runs them in parallel,
     * and iteration works on a snapshot.
     */
    private List<T> modules = new CopyOnWriteArrayList<T>();

    private ListenerRegistry<ModulesStateListener> stateListeners;

    private ThreadingEngine threadingEngine;

    private ExecutionMonitor executionMonitor;

    @Inject
    public ModuleContainer(ModulesStateClerk clerk)
    {
        super();
        stateClerk = clerk;
        modulesState = clerk.getState("init", ModulesState.Status.ENTERING);
        // Load states are registered as start then attach, and unload states as stop then detach,
        // so unloading runs detach before stop.
        addStartFunctor();
        addStopFunctor();
        addAttachFunctor();
        addDetachFunctor();
    }

    @Inject
    public void initInjector(Injector injector)
    {
        this.injector = injector;
    }

    @Inject
    public void initExecutionMonitor(ExecutionMonitor executionMonitor)
    {
        this.executionMonitor = executionMonitor;
    }

    @Inject
    public void initRegistryListener(ListenerRegistry<ModulesStateListener> registry)
    {
        this.stateListeners = registry;
    }

    @Inject
    public void initThreadingEngine(ThreadingEngine threadingEngine)
    {
        this.threadingEngine = threadingEngine;
    }

    public void addLoadFunctor(String stateName, ModuleFunctor<T> functor)
    {
        stateClerk.addLoadState(stateName);
        loadFunctors.add(new StateFunctorPair<T>(stateName, functor));
    }

    public void addUnloadFunctor(String stateName, ModuleFunctor<T> functor)
    {
        stateClerk.addUnloadState(stateName);
        // Front insertion mirrors the load order: with the defaults, unloadFunctors holds [detach,
        // stop] while loadFunctors holds [start, attach].
        unloadFunctors.add(0, new StateFunctorPair<T>(stateName, functor));
    }

    @Override
    public void addStateListener(ModulesStateListener listener)
    {
        // A late listener is first told the current state, so it learns where loading stands
        // before any later change.
        listener.moduleStateChanged(modulesState);
        stateListeners.add(listener);
    }

    /**
     * Allows to define the suffixes used to match module bindings against
     * modules. During creation of a module, the class name of its bindings is
     * derived from the module class name: the module suffix is cut off if
     * present, then the binding suffix is appended.
     * 
     * Default suffixes are Module and GuiceBindings.
     */
    public void setModuleBindingMapping(String moduleSuffix, String bindingSuffix)
    {
        this.moduleSuffix = moduleSuffix;
        this.bindingSuffix = bindingSuffix;
    }

    /**
     * loads the modules via a given locator
     */
    public void loadModules(ModuleLocator<T> locator)
    {
        long elapsed = System.currentTimeMillis();
        List<Class<T>> moduleClasses = locator.locateModuleClasses();
        // The progress maximum counts one create step plus one step per load functor for each
        // module.
        setProgressSrc("MLF Loading", calcLoadingSteps(moduleClasses.size()));

        // Modules must exist before the load functors run, since executeFunctor iterates over
        // modules.
        createModules(moduleClasses);

        execute(loadFunctors);
        // Called once, after every step has been handed to the threading engine.
        threadingEngine.cleanUpThreads();
        if (MLFDebug.STATS.show())
        {
            // elapsed is turned from a start time into a duration only when statistics are shown.
            elapsed = System.currentTimeMillis() - elapsed;
            LogSupport.message(this, "loadModules",
                    "Loading statistics:\n"
                            + performanceSummary(loadFunctors, elapsed));
        }
    }

    private void setProgressSrc(String name, int max)
    {
        executionMonitor.setProgressSrc(new ProgressSrcImpl(name, 0, max));
    }

    private int calcLoadingSteps(int modulesToLoad)
    {
        // Example: 3 modules with the 2 default load functors give 3 * (2 + 1) = 9 instrumented
        // tasks, each firing one progress event.
        return modulesToLoad * (loadFunctors.size() + 1);
    }

    private void execute(List<StateFunctorPair<T>> pairs)
    {
        for (StateFunctorPair<T> p : pairs)
        {
            executeFunctor(p.functor, p.stateName);
        }
    }

    /**
     * Unloads modules, running the unload functors in reverse order of
     * registration.
     */
    public void unloadModules()
    {
        long elapsed = System.currentTimeMillis();
        // There is no create step when unloading, so the count is functors times modules.
        setProgressSrc("MLF unloading", unloadFunctors.size() * modules.size());
        // The modules list is left as is, so iteration still yields the modules afterwards.
        execute(unloadFunctors);
        threadingEngine.cleanUpThreads();
        if (MLFDebug.STATS.show())
        {
            elapsed = System.currentTimeMillis() - elapsed;
            LogSupport.message(this, "unloadModules",
                    "unloading statistics:\n"
                            + performanceSummary(unloadFunctors, elapsed));
        }
    }

    /**
     * Executes the given functor against all modules, stores performance
     * information
     */
    public void executeFunctor(ModuleFunctor<T> functor)
    {
        // Each module gets its own runner, logged before execution so its timing is filled in once
        // it runs.
        List<Runnable> tasks = new ArrayList<Runnable>();
        for (T m : modules)
        {
            FunctorRunnable<T> runner = new FunctorRunnable<T>(m, functor);
            tasks.add(runner);
            performanceLog.add(runner);
        }
        executeTasks(tasks);
    }

    /**
     * A variant of executeFunctor that also logs against certain states. This
     * allows tracking for example 'start' when starting and 'stop' when
     * stopping. It is kind of like a combination of
     * 
     * updateState(ENTERING) executeFunctor(func)
     * updateState(EXITING)
     */
    public void executeFunctor(ModuleFunctor<T> functor, String stateName)
    {
        updateState(stateClerk.getState(stateName, ModulesState.Status.ENTERING));
        executeFunctor(functor);
        updateState(stateClerk.getState(stateName, ModulesState.Status.EXITING));
    }

    private ModuleFunctor<T> makeDetachFunctor()
    {
        return new ModuleFunctor<T>()
        {
            @Override
            public void execute(T instance)
            {
                if (LOG_APP_STATES.show())
                {
                    LogSupport.message("Detaching " + instance.getClass().getSimpleName());
                }
                instance.detach();
            }
        };
    }

    private ModuleFunctor<T> makeStopFunctor()
    {
        return new ModuleFunctor<T>()
        {
            @Override
            public void execute(T instance)
            {
                if (LOG_APP_STATES.show())
                {
                    LogSupport.message("Stopping " + instance.getClass().getSimpleName());
                }
                instance.stop();
            }
        };
    }

    /**
     * Creates all modules based on the given module classes.
     */
    private void createModules(List<Class<T>> moduleClasses)
    {
        execute(makeCreateModuleTasks(moduleClasses), "create");
    }

    private void execute(List<Runnable> tasks, String stateName)
    {
        updateState(stateClerk.getState(stateName, ModulesState.Status.ENTERING));
        executeTasks(tasks);
        updateState(stateClerk.getState(stateName, ModulesState.Status.EXITING));
    }

    private void executeTasks(List<Runnable> tasks)
    {
        // Every task passes through the execution monitor, which fires a progress event after the
        // task finishes.
        threadingEngine.execute(executionMonitor.instrument(tasks));
    }

    private List<Runnable> makeCreateModuleTasks(List<Class<T>> moduleClasses)
    {
        List<Runnable> tasks = new ArrayList<Runnable>();
        for (final Class<T> c : moduleClasses)
        {
            tasks.add(makeCreateModuleTask(c));
        }
        return tasks;
    }

    private Runnable makeCreateModuleTask(final Class<T> moduleClass)
    {
        return new Runnable()
        {

            @Override
            public void run()
            {
                createModule(moduleClass);
            }
        };

    }

    private void createModule(Class<T> moduleClass)
    {
        Injector moduleInjector = createModuleInjector(moduleClass);
        // The instance comes from the module's own injector, so bindings from its bindings class
        // serve this module without being added to the parent injector.
        modules.add(moduleInjector.getInstance(moduleClass));
    }

    /**
     * This is where the mapping of convention to class happens. It uses the
     * given settings of naming conventions and resolves them to bindings. Then
     * creates a module injector.
     * 
     */
    private Injector createModuleInjector(Class<T> c)
    {
        // Example with the default suffixes: com.app.ChatModule maps to com.app.ChatGuiceBindings,
        // and a class com.app.Chat without the suffix maps to com.app.ChatGuiceBindings as well.
        String bName = c.getName();
        if (bName.endsWith(moduleSuffix))
        {
            bName = bName.substring(0, bName.length() - moduleSuffix.length());
        }
        bName = bName + bindingSuffix;

        try
        {
            @SuppressWarnings("unchecked")
            Class<com.google.inject.Module> bindingClass = (Class<com.google.inject.Module>) Class.forName(bName);
            // The bindings class needs an accessible no-argument constructor.
            com.google.inject.Module bindings = bindingClass.newInstance();

            // The child injector inherits the parent's bindings and adds the module's own.
            return injector.createChildInjector(bindings);
        }
        catch (ClassNotFoundException noBindings)
        {
            // no bindings class, fall back to the parent injector
        }
        catch (Exception e)
        {
            // Any failure other than a missing class, such as a bindings class that cannot be
            // instantiated, stops creation with the class name in the message.
            throw new IllegalStateException("Unable to use the bindings " + bName, e);
        }
        // Only a module without a bindings class is made by the shared injector.
        return injector;
    }

    private void addStartFunctor()
    {
        addLoadFunctor("start", makeStartFunctor());
    }

    private void addAttachFunctor()
    {
        addLoadFunctor("attach", makeAttachFunctor());
    }

    private void addDetachFunctor()
    {
        addUnloadFunctor("detach", makeDetachFunctor());
    }

    private void addStopFunctor()
    {
        addUnloadFunctor("stop", makeStopFunctor());
    }

    private ModuleFunctor<T> makeStartFunctor()
    {
        return new ModuleFunctor<T>()
        {
            @Override
            public void execute(T instance)
            {

                if (LOG_APP_STATES.show())
                {
                    LogSupport.message("Starting " + instance.getClass().getSimpleName());
                }

                instance.start();
            }
        };
    }

    private ModuleFunctor<T> makeAttachFunctor()
    {
        return new ModuleFunctor<T>()
        {
            @Override
            public void execute(T instance)
            {
                if (LOG_APP_STATES.show())
                {
                    LogSupport.message("Attaching " + instance.getClass().getSimpleName());
                }
                instance.attach();
            }
        };
    }

    private void updateState(final ModulesState state)
    {
        // Stored before firing, so a listener added later replays the latest state.
        modulesState = state;
        stateListeners.fire(new FiringFunctor<ModulesStateListener>()
        {

            @Override
            public void fire(ModulesStateListener listener)
            {
                listener.moduleStateChanged(state);
            }
        });
    }

    @Override
    public Iterator<T> iterator()
    {
        // Callers cannot remove modules through this iterator, and it runs over a snapshot of the
        // copy-on-write list.
        return Collections.unmodifiableList(modules).iterator();
    }

    public void addProgressListener(ProgressListener listener)
    {
        executionMonitor.addProgressListener(listener);
    }

    @Override
    public ModulesState getState(String name, ModulesState.Status status)
    {
        return stateClerk.getState(name, status);
    }

    /**
     * Creates a summary of the recorded performance data of module operations.
     * The statistics are tab separated, suitable for spreadsheet consumption.
     * 
     * @param states
     *            States for which the statistics shall be compiled
     * 
     * @param elapsed
     *            overall time elapsed for the run
     * 
     * @return the formatted summary
     */
    public String performanceSummary(List<StateFunctorPair<T>> states,
            long elapsed)
    {
        StringBuilder summary = new StringBuilder();
        // prepare a lookup matrix
        Map<String, Map<ModuleFunctor<T>, Long>> matrix = new TreeMap<String, Map<ModuleFunctor<T>, Long>>();
        int steps = 0;
        long grandTotal = 0;

        // print header
        summary.append("\t\t\t");
        for (StateFunctorPair<T> pair : states)
        {
            // Names over 7 characters are cut to an ellipsis plus their last 6 characters, so
            // initialize prints as …ialize and fits one tab column.
            int len = pair.stateName.length();
            if (len > 7)
            {
                summary.append("\t…" + pair.stateName.substring(len - 6));
            }
            else
            {
                summary.append("\t" + pair.stateName);
            }

        }
        summary.append("\ttotal\n");

        // populate matrix
        for (FunctorRunnable<T> r : performanceLog)
        {
            ModuleFunctor<T> f = r.functor;
            T i = r.instance;
            long ms = r.elapsed;
            String module = i.getClass().getName();
            // For a class in the default package lastIndexOf returns -1, so substring(0) keeps the
            // full name.
            int dot = module.lastIndexOf('.');
            module = module.substring(dot + 1);
            Map<ModuleFunctor<T>, Long> times = matrix.get(module);
            if (times == null)
            {
                times = new HashMap<ModuleFunctor<T>, Long>();
                matrix.put(module, times);
            }
            // A later run of the same functor on the same module overwrites the earlier time.
            times.put(f, ms);
        }

        // print body
        for (String module : matrix.keySet())
        {
            long total = 0;

            summary.append(module);
            // Pads the name column: a 3-character name gets 3 tabs, a 10-character name 2, a
            // 17-character name 1, and names of 24 or more none.
            for (int i = 8; i < 32; i += 8)
            {
                if (module.length() + i < 32)
                {
                    summary.append('\t');
                }
            }
            Map<ModuleFunctor<T>, Long> times = matrix.get(module);
            for (StateFunctorPair<T> pair : states)
            {
                long ms = times.get(pair.functor);
                total += ms;
                summary.append("\t" + ms);
                // steps counts one cell per module and state.
                steps++;
            }
            summary.append("\t" + total + "\n");
            // grandTotal sums per-task durations, which can differ from the wall-clock elapsed
            // when tasks overlap.
            grandTotal += total;
        }
        summary.append("Summary: "
                + "elapsed: "
                + elapsed
                + "ms, CPU: "
                + grandTotal
                + "ms, "
                + steps
                + " steps");

        return summary.toString();
    }

}
