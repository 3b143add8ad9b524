package com.dormelio.util.event;

import com.google.inject.ImplementedBy;

/**
 * Hears of exceptions that a worker could not hand back to its caller, such as a failed task.
 */
@ImplementedBy(ThrowableListenerImpl.class)
public interface ThrowableListener
{

    void exceptionThrown(Exception e);

}
