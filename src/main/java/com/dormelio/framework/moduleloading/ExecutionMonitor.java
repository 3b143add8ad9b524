package com.dormelio.framework.moduleloading;

import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of execution of runnables. It doesn't have to care about
 * executing anything, it merely instruments Runnable lists so that progress
 * events are fired after each runnable has run.
 * 
 * Note that it has to be initialized with a ProgressSrc via setProgressSrc for
 * the progress events originating from MLF to make sense.
 */
public class ExecutionMonitor
{

    /**
     * This field is set only by injection; it is null until initProgressListeners runs.
     */
    private ListenerRegistry<ProgressListener> progressListeners;

    /**
     * Counts the finished runnables of the current source; setProgressSrc starts it again.
     */
    private AtomicInteger progress = new AtomicInteger();

    private ProgressSrc src;

    @Inject
    public void initProgressListeners(ListenerRegistry<ProgressListener> progressListeners)
    {
        this.progressListeners = progressListeners;
    }

    public void setProgressSrc(ProgressSrc src)
    {
        this.src = src;
        progress.set(0);
    }

    /**
     * Returns wrappers in the same order; executing them is left to the caller.
     */
    public List<Runnable> instrument(List<Runnable> runnables)
    {
        List<Runnable> wrappedRunnables = new ArrayList<Runnable>(runnables.size());
        for (Runnable r : runnables)
        {
            wrappedRunnables.add(wrap(r));
        }
        return wrappedRunnables;
    }

    private Runnable wrap(final Runnable r)
    {
        return new Runnable()
        {

            @Override
            public void run()
            {
                // If the runnable throws, ran is skipped and no progress event is fired for it.
                r.run();
                ran();
            }
        };
    }

    private void ran()
    {
        // addAndGet is atomic, so wrappers run on several threads still yield distinct counts.
        final ProgressEvent event = new ProgressEvent(progress.addAndGet(1),
                src);

        progressListeners.fire(new FiringFunctor<ProgressListener>()
        {

            @Override
            public void fire(ProgressListener listener)
            {
                listener.progressUpdated(event);
            }
        });
    }

    public void addProgressListener(ProgressListener pl)
    {
        progressListeners.add(pl);
    }

}
