package com.dormelio.util.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners of one type and fires events at them in the order they were added. Guice makes
 * it just in time; fire may run on pool threads while another thread adds.
 */
public class ListenerRegistry<T>
{
    private List<T> listeners = new CopyOnWriteArrayList<T>();

    public void add(T listener)
    {
        listeners.add(listener);
    }

    public void fire(FiringFunctor<T> functor)
    {
        for (T listener : listeners)
        {
            functor.fire(listener);
        }
    }
}
