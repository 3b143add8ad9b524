package com.dormelio.util.event;

/**
 * Tells one listener of an event; ListenerRegistry hands it each listener in turn.
 */
public interface FiringFunctor<T>
{

    public void fire(T listener);

}
