package com.dormelio.util.event;

import com.dormelio.util.log.LogSupport;

/**
 * The default ThrowableListener: it logs the failure and its cause.
 */
public class ThrowableListenerImpl implements ThrowableListener
{

    @Override
    public void exceptionThrown(Exception e)
    {
        // An ExecutionException's text names the exception of the task that failed, its cause.
        LogSupport.log("Exception thrown: " + e);
    }

}
