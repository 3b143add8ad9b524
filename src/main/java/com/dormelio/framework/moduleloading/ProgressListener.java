/*
 * Receives a ProgressEvent each time a monitored task finishes running.
 */
package com.dormelio.framework.moduleloading;

public interface ProgressListener
{

    public void progressUpdated(ProgressEvent event);

}
