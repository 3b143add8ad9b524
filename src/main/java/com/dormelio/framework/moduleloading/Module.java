/*
 * Module lifecycle; the container calls start, attach, then detach, stop.
 */
package com.dormelio.framework.moduleloading;

public interface Module
{

    void start();

    void attach();

    void detach();

    void stop();

}
