/*
 * Names a progress source and the minimum and maximum its counts span.
 */
package com.dormelio.framework.moduleloading;

public interface ProgressSrc
{

    public String getSrcName();

    public int getMin();

    public int getMax();

}
