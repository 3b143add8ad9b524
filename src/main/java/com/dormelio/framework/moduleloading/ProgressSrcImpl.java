/*
 * Holds a progress source's name and its range from min to max, all set once in the constructor
 * and only read afterwards through the getters and toString.
 */
package com.dormelio.framework.moduleloading;

/**
 * A named source of progress that runs from min to max.
 */
public class ProgressSrcImpl implements ProgressSrc
{

    private String srcName;

    private int min;

    private int max;

    public ProgressSrcImpl(String srcName, int min, int max)
    {
        this.srcName = srcName;
        this.min = min;
        this.max = max;
    }

    @Override
    public String getSrcName()
    {
        return srcName;
    }

    @Override
    public int getMin()
    {
        return min;
    }

    @Override
    public int getMax()
    {
        return max;
    }

    @Override
    public String toString()
    {
        // A source named "MLF Loading" with min 0 and max 6 prints as "MLF Loading [0..6]".
        return srcName + " [" + min + ".." + max + "]";
    }

}
